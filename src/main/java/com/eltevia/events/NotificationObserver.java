package com.eltevia.events;

import java.util.Observable;

/**
 * A channel observer of EventBus that receives the channel name with each post's data.
 */
public abstract class NotificationObserver implements java.util.Observer {

    public abstract void onEvent(String eventName, Object data);

    @Override
    public void update(Observable observable, Object data) {
        onEvent(observable instanceof EventObservable ? ((EventObservable) observable).channel : null, data);
    }
}
