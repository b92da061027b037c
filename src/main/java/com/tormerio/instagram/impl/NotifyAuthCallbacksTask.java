/*
 * Delivers one event to every AuthCallback registered on the session manager when run.
 */
package com.tormerio.instagram.impl;

import com.tormerio.instagram.api.AuthEvent;

import java.util.ArrayList;
import java.util.List;

class NotifyAuthCallbacksTask implements Runnable {
    
    final SessionManager manager;
    private final AuthEvent thisEvent;

    NotifyAuthCallbacksTask(SessionManager _manager, final AuthEvent _event) {
        manager = _manager;
        thisEvent = _event;
    }

    @Override
    public void run() {
        List<AuthCallback> callbacks;
        // Copies the list while holding its lock, so callbacks run unlocked and may register or
        // unregister without a ConcurrentModificationException.
        synchronized (manager.authCallbacks) {
            callbacks = new ArrayList<AuthCallback>();
            callbacks.addAll(manager.authCallbacks);
        }
        
        if (null != callbacks) {
            for (AuthCallback callback: callbacks) {
                // Null entries in the list are skipped.
                if (null != callback) {
                    callback.onAuthEvent(thisEvent);
                }
            }
        }
    }
}
