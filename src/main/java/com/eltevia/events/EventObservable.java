package com.eltevia.events;

import java.util.Observable;

public class EventObservable extends Observable {

    @Override
    public void notifyObservers(Object data) {

        // Observable notifies only after setChanged, so every call here reaches all observers.
        setChanged();

        super.notifyObservers(data);
    }
}
