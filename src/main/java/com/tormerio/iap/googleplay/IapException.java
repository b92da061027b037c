/*
 * Checked exception that carries only a message.
 */
package com.tormerio.iap.googleplay;

public class IapException extends Exception {

    public IapException(String message) {
        super(message);
    }
}
