/*
 * Hands one event to each public AuthEventListener held by the session manager when run, in the
 * same way the private callback task does.
 */
package com.tormerio.instagram.impl;

import com.tormerio.instagram.api.AuthEvent;
import com.tormerio.instagram.api.AuthEventListener;

import java.util.ArrayList;
import java.util.List;

class NotifyEventListenersTask implements Runnable {
    
    final SessionManager manager;
    private final AuthEvent thisEvent;

    NotifyEventListenersTask(SessionManager _manager, final AuthEvent _event) {
        manager = _manager;
        thisEvent = _event;
    }

    @Override
    public void run() {
        List<AuthEventListener> listeners;
        // A snapshot is taken under the list's own lock and the listeners are called outside it,
        // so a listener that removes itself neither blocks nor breaks the loop.
        synchronized (manager.publicListeners) {
            listeners = new ArrayList<AuthEventListener>();
            listeners.addAll(manager.publicListeners);
        }
        
        if (null != listeners) {
            for (AuthEventListener listener: listeners) {
                if (null != listener) {
                    listener.onAuthEvent(thisEvent);
                }
            }
        }
    }
}
