/*
 * Captures the container view and role passed in and, when run, calls
 * SessionManager.startPublicAuth with them, so showing the login UI can happen on whichever thread
 * runs this task.
 */
package com.tormerio.instagram.impl;

import android.view.ViewGroup;

import com.tormerio.instagram.api.AuthRole;

class PublicAuthRunnable implements Runnable {
    
    final SessionManager manager;
    private final ViewGroup thisViewGroup;
    private final AuthRole thisRole;
    
    PublicAuthRunnable(SessionManager _manager, ViewGroup _viewGroup, AuthRole _role) {
        manager = _manager;
        thisViewGroup = _viewGroup;
        thisRole = _role;
    }

    @Override
    public void run() {
        manager.startPublicAuth(thisViewGroup, thisRole);
    }
}
