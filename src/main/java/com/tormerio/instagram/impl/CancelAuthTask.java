/*
 * Wraps SessionManager.cancelCurrentAuth in a Runnable so the cancellation can be queued and run
 * later.
 */
package com.tormerio.instagram.impl;

class CancelAuthTask implements Runnable {
    
    final SessionManager manager;

    CancelAuthTask(SessionManager _manager) {
        manager = _manager;
    }

    @Override
    public void run() {
        manager.cancelCurrentAuth();
    }
}
