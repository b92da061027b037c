/*
 * Reports whether a purchase succeeded, with an error text on failure.
 */
package com.tormerio.iap.service;

public interface PurchaseCallback {
    public abstract void onError(String paramString);

    public abstract void onSuccess();
}
