/*
 * A single shared instance keeps, for each EventType, an ordered list of listeners, and dispatch
 * calls the listeners of an event's type in the order they were added. Listeners can only be
 * added.
 */
package com.tormerio.event;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Process-wide dispatch of library events to the listeners registered for their type. */
public class EventManager {

    private static final EventManager instance = new EventManager();

    private final Map<EventType, List<EventListener>> listeners = new EnumMap<EventType, List<EventListener>>(EventType.class);

    public static EventManager getInstance() {
        return instance;
    }

    public synchronized void addListener(EventType type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        if (list == null) {
            list = new CopyOnWriteArrayList<EventListener>();
            listeners.put(type, list);
        }
        // Adding the same listener twice for the same type is ignored, so it is called once per
        // event.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void dispatch(Event event) {
        List<EventListener> list;
        // The lock covers only the lookup. Listeners run outside it, and iterating the
        // CopyOnWriteArrayList walks a snapshot, so a listener added during dispatch first hears
        // the next event.
        synchronized (this) {
            list = listeners.get(event.getType());
        }
        if (list != null) {
            for (EventListener listener : list) {
                listener.onEvent(event);
            }
        }
    }
}
