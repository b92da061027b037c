/*
 * When run, reports an AUTH_SUCCEEDED event with no exception or user if the manager already holds
 * a cookie, then calls resumeAuth in every case.
 */
package com.tormerio.instagram.impl;

import com.tormerio.instagram.api.AuthEvent;
import com.tormerio.instagram.api.AuthEventType;

class ResumeAuthTask implements Runnable {
    
    final SessionManager manager;

    ResumeAuthTask(SessionManager _manager) {
        manager = _manager;
    }

    @Override
    public void run() {
        if (null != manager.cookie) {
            manager.reportAuthResult(new AuthEvent(AuthEventType.AUTH_SUCCEEDED, null, null));
        }
        manager.resumeAuth();
    }
}
