package com.tormerio.instagram.api;

/**
 * Specify the role of the current application
 *
 */
public enum AuthRole {
    /**
     * Passed to showLogin and carried by PublicAuthRunnable into startPublicAuth.
     */
    CLIENT,
    SERVER
}
