package com.tormerio.instagram.api;

import org.json.JSONObject;

/**
 * A RequestCallback that wants the request's raw JSON in one call: requestCompleted gets the
 * response on success and an AuthResponse holding null on failure.
 */
public abstract class AuthRequestCallback implements RequestCallback {

    public abstract void requestCompleted(AuthResponse response);

    @Override
    public void onSuccess(AuthRequest request, Object token) {
        requestCompleted(new AuthResponse(token instanceof JSONObject ? (JSONObject) token : null));
    }

    @Override
    public void onFailure(AuthRequest request, String error, String message) {
        requestCompleted(new AuthResponse(null));
    }
}
