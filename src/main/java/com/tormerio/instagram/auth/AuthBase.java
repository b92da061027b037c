package com.tormerio.instagram.auth;

import com.tormerio.instagram.api.AuthEvent;

/**
 * One authentication attempt. Its events go to a single listener until the attempt is cancelled.
 */
public abstract class AuthBase {

    private AuthListener listener;
    protected String userName;
    protected String password;
    protected boolean canceled = false;

    public void setListener(AuthListener listener) {
        this.listener = listener;
    }

    public void removeListener(AuthListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * Stops the attempt; no event is reported after it.
     */
    public void cancelAuth() {
        canceled = true;
    }

    /**
     * The user name the attempt signed in with, or null when it was not typed here.
     */
    public String getUserName() {
        return userName;
    }

    public String getPwd() {
        return password;
    }

    protected void notifyResult(AuthEvent event) {
        if (!canceled && listener != null) {
            listener.onAuthResult(event, this);
        }
    }
}
