package com.tormerio.event;

/** An event dispatched through {@link EventManager}. */
public class Event {

    private final EventType type;

    public Event(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}
