/*
 * Receives each purchase the helper returns from the billing flow.
 */
package com.tormerio.iap.googleplay;

public interface RestoreCallback {

    public void onPurchaseRestored(PurchaseRecord info);
}
