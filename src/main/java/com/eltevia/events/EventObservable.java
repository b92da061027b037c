/*
 * Observable for one named channel that notifies its observers on every call, with no separate
 * change marking.
 */
package com.eltevia.events;

import java.util.Observable;

public class EventObservable extends Observable {

    final String channel;

    public EventObservable(String channel) {
        this.channel = channel;
    }

    @Override
    public void notifyObservers(Object data) {

        // Observable.notifyObservers does nothing unless the changed flag is set, and it clears
        // the flag itself.
        setChanged();

        super.notifyObservers(data);
    }
}
