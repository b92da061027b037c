/*
 * Returns a shared BillingService for a store type. Only GOOGLE is handled: it creates one
 * GooglePlayBilling lazily, and the Context from that first creation is the one kept. Every other
 * store type gets null.
 */
package com.tormerio.iap.service;

import android.content.Context;

import com.tormerio.iap.googleplay.GooglePlayBilling;

public class PurchaseServiceFactory {
    private static BillingService instance = null;

    public static BillingService getHelper(Context paramContext, StoreType paramHSStoreType){
        BillingService localHSBillingService = null;
        switch (paramHSStoreType) {
            case GOOGLE:
                if (instance == null)
                {
                    synchronized (PurchaseServiceFactory.class) {
                        // The second check inside the lock stops two threads that both passed the
                        // first check from creating two instances.
                        if (instance == null) {
                            instance = new GooglePlayBilling(paramContext);
                        }
                    }
                }
                localHSBillingService = instance;
                break;
            default:
                break;
        }
        return localHSBillingService;
    }
}
