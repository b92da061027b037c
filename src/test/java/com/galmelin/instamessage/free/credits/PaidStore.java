package com.galmelin.instamessage.free.credits;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.iap.googleplay.GooglePlayBilling;
import com.tormerio.iap.service.PurchaseServiceFactory;
import com.tormerio.iap.service.StoreType;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Test-only billing store that holds paid purchases (the stand-in in stubs/lib never takes a payment):
 * a test puts it in place of the unpaid store the app's billing helper bound to.
 */
public class PaidStore implements IInAppBillingService {

    final ArrayList<String> owned = new ArrayList<String>();
    final ArrayList<String> subscriptions = new ArrayList<String>();
    final ArrayList<String> consumed = new ArrayList<String>();

    /** Puts this store behind the app's billing helper (once the app has bound to the unpaid one). */
    public static PaidStore install() throws Exception {
        PaidStore store = new PaidStore();
        setStore(store);
        return store;
    }

    /** Puts the unpaid stand-in back (the billing service outlives a test in the same run). */
    public static void uninstall() throws Exception {
        setStore(IInAppBillingService.Stub.asInterface(null));
    }

    private static void setStore(IInAppBillingService store) throws Exception {
        GooglePlayBilling billing = (GooglePlayBilling) PurchaseServiceFactory.getHelper(RuntimeEnvironment.getApplication(), StoreType.GOOGLE);
        Field service = billing.queryHelper.getClass().getDeclaredField("service");
        service.setAccessible(true);
        service.set(billing.queryHelper, store);
    }

    /** A paid, unconsumed in-app purchase of sku made for account (the developer payload). */
    public void own(String orderId, String sku, String account) {
        owned.add(purchase(orderId, sku, account));
    }

    /** A paid subscription of sku made for account. */
    public void subscribe(String orderId, String sku, String account) {
        subscriptions.add(purchase(orderId, sku, account));
    }

    static String purchase(String orderId, String sku, String account) {
        return ("{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.galmelin.instamessage.free\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"developerPayload\":\"" + account
                + "\",\"purchaseToken\":\"token-" + orderId + "\"}");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 7); // ITEM_ALREADY_OWNED: this store sells nothing new
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>("inapp".equals(type) ? owned : subscriptions);
        ArrayList<String> signatures = new ArrayList<String>();
        for (String d : data) {
            signatures.add("signature-of-" + d.hashCode());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String d : new ArrayList<String>(owned)) {
            if (d.contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(d);
                consumed.add(d);
                return 0;
            }
        }
        return 8;
    }
}
