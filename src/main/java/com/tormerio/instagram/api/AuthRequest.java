/*
 * Base for a pending authentication request; subclasses must supply cancel.
 */
package com.tormerio.instagram.api;

public abstract class AuthRequest {
    public abstract void cancel();
}
