/*
 * Receives a billing result together with the purchase it concerns.
 */
package com.tormerio.iap.service;

public interface VerifyListener {
    void onResult(BillingResult result, PurchaseInfo info);
}
