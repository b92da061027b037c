/*
 * Carries one purchase request from GooglePlayBilling to the billing flow. onCreate reads the sku,
 * item type, request code and extra data from the intent and records the activity in a static map
 * keyed by request code. onResume asks the shared helper to launch the purchase, and
 * onActivityResult passes the billing result back to GooglePlayBilling. If the activity is
 * destroyed before any result arrives, listeners get a cancel result instead.
 */
package com.tormerio.iap.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.tormerio.iap.service.BillingResult;
import com.tormerio.iap.service.ProductType;
import com.tormerio.iap.service.PurchaseServiceFactory;
import com.tormerio.iap.service.StoreType;
import com.tormerio.iap.verify.SharpLog;
import com.tormerio.util.Logger;

import java.util.HashMap;

public class PurchaseActivity extends Activity {
    /**
     * Keyed by the boxed request code; entries are added in onCreate.
     */
    private static HashMap pendingActivities = new HashMap();

    public static HashMap getPendingActivities() {
        return pendingActivities;
    }

    /**
     * Set by onActivityResult so onDestroy knows whether to report a cancel.
     */
    boolean resultReceived = false;
    String sku;
    int requestCode;
    ProductType productType;
    String extraData;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharpLog.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        resultReceived = true;
        // PurchaseServiceFactory supplies the Google store instance, and the cast expects it to be
        // a GooglePlayBilling.
        GooglePlayBilling billingService = (GooglePlayBilling) PurchaseServiceFactory.getHelper(this, StoreType.GOOGLE);
        billingService.handleActivityResult(requestCode, resultCode, data);
        SharpLog.log("onActivityResult handled by IAP .");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        sku = intent.getStringExtra("sku");
        SharpLog.log("============ itemType:" + intent.getStringExtra("itemType"));
        productType = ProductType.fromValue(intent.getStringExtra("itemType"));
        // Becomes 0 when the extra is missing.
        requestCode = intent.getIntExtra("requestCode", 0);
        extraData = intent.getStringExtra("extraData");
        pendingActivities.put(requestCode, this);

        Logger.setPackageName(getPackageName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharpLog.log("onDestroy");
        if (!resultReceived) {
            // Code 1 tells listeners the activity closed before any billing result arrived.
            BillingResult billingResult = new BillingResult(1, "User canceled.", requestCode);
            GooglePlayBilling billingService = (GooglePlayBilling) PurchaseServiceFactory.getHelper(this, StoreType.GOOGLE);
            billingService.notifyListeners(billingResult, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharpLog.log("============ sku:" + sku + " productType:" + productType + " requestCode:" + requestCode +" extraData:" + extraData);
        GooglePlayBilling helper = (GooglePlayBilling) PurchaseServiceFactory.getHelper(this, StoreType.GOOGLE);
        // Runs on every resume, so the purchase is launched each time the activity returns to the
        // front.
        helper.queryHelper.launchPurchase(sku, productType, requestCode, extraData);
    }
}
