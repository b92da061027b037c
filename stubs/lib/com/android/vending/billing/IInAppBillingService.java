/*
 * Stand-in for Google Play In-app Billing v3: the IInAppBillingService interface (from
 * IInAppBillingService.aidl) that the Play Store app serves. The Play Store is not part of this
 * build, so this stand-in answers as a store where nothing has ever been bought: billing is
 * supported, no purchase is owned, every buy request is refused (BILLING_UNAVAILABLE, no buy
 * intent) and nothing can be consumed (ITEM_NOT_OWNED). It keeps no state and has no way to record
 * or grant a purchase. Only the members the app calls are here.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    final class Stub {
        private static final int BILLING_RESPONSE_RESULT_OK = 0;
        private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
        private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

        private static final IInAppBillingService UNPAID = new IInAppBillingService() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return BILLING_RESPONSE_RESULT_OK;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
            }
        };

        private Stub() {
        }

        /**
         * There is no Play Store binder here: whatever the binding delivered, the unpaid store
         * answers.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return UNPAID;
        }
    }
}
