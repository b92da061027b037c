/*
 * Turns a request's outcome into SessionManager state and events. On success it stores the token
 * string as userId, dispatches AUTH_SUCCEEDED with the token object as payload, persists the user
 * and clears currentAuth. On failure it dispatches AUTH_FAILED and clears currentAuth.
 */
package com.tormerio.instagram.impl;

import com.tormerio.instagram.api.AuthEvent;
import com.tormerio.instagram.api.AuthEventType;
import com.tormerio.instagram.api.AuthRequest;
import com.tormerio.instagram.api.AuthToken;
import com.tormerio.instagram.api.RequestCallback;

class AuthRequestHandler implements RequestCallback {

    final SessionManager manager;

    AuthRequestHandler(SessionManager _manager) {
        manager = _manager;
    }

    @Override
    public void onSuccess(AuthRequest request, Object object) {
        // The success object must be an AuthToken, or this cast throws before anything is
        // dispatched.
        manager.userId = ((AuthToken) object).getToken();
        
        manager.dispatchPrivateAuthResult(new AuthEvent(AuthEventType.AUTH_SUCCEEDED, null, manager.userId, object));
        manager.persistCurrentUser();
        manager.currentAuth = null;
    }
    
    @Override
    public void onFailure(AuthRequest request, String error, String message) {
        
        AuthEvent failEvent = new AuthEvent(AuthEventType.AUTH_FAILED, error, message);
        manager.dispatchPrivateAuthResult(failEvent);
        manager.currentAuth = null;
    }
}
