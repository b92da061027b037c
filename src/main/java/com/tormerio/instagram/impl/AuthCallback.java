/*
 * Receives the authentication results that SessionManager dispatches on the main thread.
 */
package com.tormerio.instagram.impl;

import com.tormerio.instagram.api.AuthEvent;

public interface AuthCallback {
    public void onAuthEvent (AuthEvent e);
}
