/*
 * Base for a token holder; subclasses return the token string.
 */
package com.tormerio.instagram.api;

public abstract class AuthToken {
    public abstract String getToken();
}
