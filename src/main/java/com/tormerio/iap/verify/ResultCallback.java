/*
 * Receives the BillingResult built from the verification reply, together with the purchase record
 * that was uploaded.
 */
package com.tormerio.iap.verify;

import com.tormerio.iap.googleplay.PurchaseRecord;
import com.tormerio.iap.service.BillingResult;

public abstract interface ResultCallback
{
  public abstract void onResult(BillingResult result, PurchaseRecord purchase);
}
