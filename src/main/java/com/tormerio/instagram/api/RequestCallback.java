/*
 * Reports a request's outcome: a token object on success, or error and message text on failure.
 */
package com.tormerio.instagram.api;

public interface RequestCallback {
    public void onSuccess(AuthRequest request, Object token);
    public void onFailure(AuthRequest request, String error, String message);
}
