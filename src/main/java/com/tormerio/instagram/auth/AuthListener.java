package com.tormerio.instagram.auth;

import com.tormerio.instagram.api.AuthEvent;

/**
 * Told of every event of an authentication, together with the authentication that sent it.
 */
public interface AuthListener {
    void onAuthResult(AuthEvent event, AuthBase auth);
}
