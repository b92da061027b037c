package com.eltevia.events;

import java.util.Observable;

/**
 * A channel observer of EventBus that receives each post as an Event.
 */
public abstract class Observer implements java.util.Observer {

    public abstract void onChanged(Event event);

    @Override
    public void update(Observable observable, Object data) {
        onChanged(new Event(data));
    }
}
