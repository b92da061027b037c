/*
 * Implements BillingService on top of GoogleBillingHelper. A purchase request starts
 * PurchaseActivity with a fresh request code, and that activity hands the billing result back
 * through handleActivityResult. Each returned purchase is then sent to a receipt server by
 * PurchaseVerifier.uploadReceipt. requestPurchase must run first: it stores the app key, the
 * credit and subscription URLs and the list of consumable product ids, and it starts the helper
 * setup that purchase and consume calls check. Server replies go to the registered listeners.
 * Consumables are consumed after a successful upload, and subscriptions get a per-account flag in
 * SharedPreferences so they are not uploaded again.
 */
package com.tormerio.iap.googleplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.iap.service.BillingResult;
import com.tormerio.iap.service.BillingService;
import com.tormerio.iap.service.ProductType;
import com.tormerio.iap.service.PurchaseCallback;
import com.tormerio.iap.service.PurchaseInfo;
import com.tormerio.iap.service.VerifyListener;
import com.tormerio.iap.verify.PurchaseVerifier;
import com.tormerio.iap.verify.ResultCallback;
import com.tormerio.iap.verify.SharpLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GooglePlayBilling implements BillingService {

    /**
     * Static, so request codes keep rising across instances: the first launch gets 100001, the
     * next 100002, and so on.
     */
    private static int requestCodeBase = 100000;
    private Context context;
    /**
     * Registered listeners in insertion order; listenerHandlers maps each one to an optional
     * Handler.
     */
    private ArrayList listeners = new ArrayList();
    private HashMap listenerHandlers = new HashMap();
    private String ihsPackageName;
    private String ihsAppKey;
    private String creditBuyUrl;
    private String subscribeBuyUrl;
    public GoogleBillingHelper queryHelper;
    /**
     * Product ids handled as consumables, set by requestPurchase: their purchases are uploaded on
     * restore and consumed after a successful upload.
     */
    ArrayList needConsume; //need to be consumed

    /**
     * Store named IAP_STATE that holds the per-account, per-product upload flags, read by
     * needsIhsUpload and written by saveUploadState.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public GooglePlayBilling(Context context) {
        this.context = context;

        queryHelper = new GoogleBillingHelper(context);
        prefs = context.getSharedPreferences("IAP_STATE", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        SharpLog.log("IAB helper created.");
    }

    // returns the request code, or -1 (setup incomplete), -2 (empty sku), -3 (empty extra data)
    private int launchPurchaseActivity(final ProductType productType, final String sku, String extraData) {
        if (!queryHelper.setupComplete) {
            return -1;
        }

        if (TextUtils.isEmpty(sku)) {
            return -2;
        }

        if (TextUtils.isEmpty(extraData)) {
            return -3;
        }

        // Incremented before use so each launch gets a new code; PurchaseActivity reads it back
        // from the intent and tags its cancel result with it.
        requestCodeBase++;
        Intent intent = new Intent(context, PurchaseActivity.class);
        // Needed because the stored context may not be an Activity, and Android refuses to start
        // an activity from a non-Activity context without this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("sku", sku);
        intent.putExtra("itemType", productType.value);
        intent.putExtra("requestCode", requestCodeBase);
        intent.putExtra("extraData", extraData);
        context.startActivity(intent);
        return requestCodeBase;
    }

    @Override
    public int verifyPurchase(String accountId, String extraData) {
        // -4 when a subscription is already owned
        if (hasPurchasedSubs()) {
            return -4;
        }

        // The account id is passed as the sku of a subscription purchase; a -1, -2 or -3 from
        // launchPurchaseActivity is returned unchanged.
        return launchPurchaseActivity(ProductType.ITEM_TYPE_SUBS, accountId, extraData);
    }

    @Override
    public int checkPurchase(String productId, String extraData) {
        return launchPurchaseActivity(ProductType.ITEM_TYPE_INAPP, productId, extraData);
    }

    @Override
    public void requestPurchase(String appKey, ArrayList needConsumes, String creditUrl, String subscribeUrl, String packageName) {
        // Stores the configuration that later uploads read; an empty packageName falls back to the
        // app's own package.
        ihsAppKey = appKey;
        creditBuyUrl = creditUrl;
        subscribeBuyUrl = subscribeUrl;
        needConsume = needConsumes;
        if (TextUtils.isEmpty(packageName)) {
            ihsPackageName = context.getPackageName();
        } else {
            ihsPackageName = packageName;
        }
        SharpLog.log("packageNameForIHS:" + packageName);
        // The outcome is only logged; calls that need the helper check queryHelper.setupComplete
        // and return early until it is set.
        queryHelper.startSetup(new PurchaseCallback() {
            @Override
            public void onSuccess() {
                SharpLog.log("IAP setup succeed.");
            }

            @Override
            public void onError(String msg) {
                SharpLog.log("IAP setup failed:" + msg);
            }
        });
    }

    @Override
    public void consumePurchase(final String id) {
        // Without a finished setup, nothing is queried and no listener is told.
        if (!queryHelper.setupComplete) {
            return;
        }
        // The inventory query and the upload starts run off the calling thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                SharpLog.printBanner();
                try {
                    InventoryResult inventory;
                    inventory = queryHelper.queryInventory(false, null);
                    PurchaseRecord purchase;

                    if (inventory != null) {
                        SharpLog.log("needConsume size:" + (needConsume == null ? 0 : needConsume.size()));
                        // With an empty or unset consumable list the loop is skipped, so pending
                        // subscriptions are not uploaded either.
                        if (needConsume != null && needConsume.size() > 0) {
                            List purchases = inventory.getPurchases();
                            Iterator purchaseIterator = purchases.iterator();
                            while (purchaseIterator.hasNext()) {
                                purchase = (PurchaseRecord) purchaseIterator.next();
                                if (needConsume.contains(purchase.getProductId())) {

                                    SharpLog.log("To restore:" + purchase.getProductId() + " orderID:" + purchase.getOrderId());
                                    // An account id already on the purchase is kept; the given id
                                    // is used only when the purchase has none and id is non-empty.
                                    if (!TextUtils.isEmpty(id) && TextUtils.isEmpty(purchase.getAccountId())) {
                                        purchase.setAccountId(id);
                                    }
                                    // Request code 0 marks uploads that no purchase request
                                    // started.
                                    uploadToIhs(purchase, 0);
                                } else if (purchase.getItemType() == ProductType.ITEM_TYPE_SUBS) {
                                    // A subscription is re-sent until an upload succeeds or the
                                    // server answers ReceiptOld; either outcome sets its stored
                                    // flag to false.
                                    if (needsIhsUpload(purchase)) {
                                        uploadToIhs(purchase, 0);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    SharpLog.log("restore exception catch:" + e.getMessage());
                    // An exception from the query or from starting an upload reports code 2000
                    // with request code 0 to all listeners.
                    notifyListeners(new BillingResult(2000, "IHSServer ERROR, please try later", 0), null);
                }
            }
        };
        thread.start();
    }

    private void uploadToIhs(final PurchaseRecord purchase, final int requestCode) {
        SharpLog.log("uploadToIHS purchase:" + purchase.toString());
        // Covers uploads that arrive before requestPurchase has set a package name.
        if (TextUtils.isEmpty(ihsPackageName)) {
            ihsPackageName = context.getPackageName();
        }

        // Consumables use the credit URL and subscriptions use the subscribe URL; if the URL for
        // the type is empty, nothing is uploaded and no listener is notified.
        String buy_urlString = creditBuyUrl;
        if (purchase.getItemType() == ProductType.ITEM_TYPE_SUBS) {
            buy_urlString = subscribeBuyUrl;
        }

        SharpLog.log("buy_urlString:" + buy_urlString + " credit_Buy_Url:" + creditBuyUrl + " subscribe_Buy_Url:" + subscribeBuyUrl);
        if (!TextUtils.isEmpty(buy_urlString)) {
            PurchaseVerifier.uploadReceipt(ihsAppKey, buy_urlString, ihsPackageName, purchase, requestCode, new ResultCallback() {
                @Override
                public void onResult(BillingResult billingResult, PurchaseRecord purchased) {
                    // notify listeners
                    notifyListeners(billingResult, purchased);

                    // Listeners hear the result before any consume or flag change; a null purchase
                    // ends handling here.
                    if (purchased != null) {
                        if (billingResult.isSuccess2()) {
                            // consume
                            if (needConsume.contains(purchased.getProductId())) {
                                // Consumption runs on its own thread and a failure is only logged,
                                // so the purchase stays owned and the next consumePurchase uploads
                                // it again.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            queryHelper.consume(purchased);
                                            SharpLog.log("Consume success");
                                        } catch (Exception e) {
                                            SharpLog.log("Consume error:" + e.getLocalizedMessage());
                                        }
                                    }
                                }.start();
                            } else {
                                if (purchased.getItemType() == ProductType.ITEM_TYPE_SUBS) {
                                    // Marks the subscription as uploaded, so needsIhsUpload, and
                                    // through it consumePurchase and isSupported, see false for
                                    // this account and product.
                                    saveUploadState(purchased, false);
                                }
                            }
                        } else {
                            SharpLog.log("result.isSuccess():" + billingResult.isSuccess2() + " result.getResultMessage():" + billingResult.getMessage());
                            // ReceiptOld sets the upload flag to false just as a success does,
                            // whatever the item type.
                            if (TextUtils.equals(billingResult.getMessage(), "ReceiptOld")) {
                                saveUploadState(purchased, false);
                            }
                        }
                    }
                }
            });
        }
    }

    private void saveUploadState(PurchaseRecord purchase, boolean isUpload) {
        // Example: account acc1 and product gold give the key acc1_gold_UPLOAD_TO_IHS_STATE;
        // needsIhsUpload builds the same string.
        String key = purchase.getAccountId() + "_" + purchase.getProductId() + "_UPLOAD_TO_IHS_STATE";
        prefsEditor.putBoolean(key, isUpload);
        // commit writes synchronously, so the flag is stored before the callback returns.
        prefsEditor.commit();
    }

    /**
     * Queries the inventory on the calling thread; a failed query is printed and counts as owning
     * no subscription.
     */
    private boolean hasPurchasedSubs() {
        InventoryResult inventory = null;
        try {
            inventory = queryHelper.queryInventory(false, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (inventory != null) {
            List purchases = inventory.getPurchases();
            Iterator iterator = purchases.iterator();
            while (iterator.hasNext()) {
                PurchaseRecord pur = (PurchaseRecord) iterator.next();
                if (pur.getItemType() == ProductType.ITEM_TYPE_SUBS) {
                    SharpLog.log("hasPurchaseSubs");
                    return true;
                }
            }
        }
        return false;
    }

    private boolean needsIhsUpload(PurchaseRecord purchase) {
        String key = purchase.getAccountId() + "_" + purchase.getProductId() + "_UPLOAD_TO_IHS_STATE";
        // Defaults to true, so a purchase that was never recorded still needs uploading.
        return prefs.getBoolean(key, true);
    }

    @Override
    public boolean isSupported(String accountId) {
        // Looks at the first subscription owned by accountId, or by anyone when accountId is
        // empty, and returns whether it still needs uploading; no match or a failed query gives
        // false.
        InventoryResult inventory = null;
        try {
            inventory = queryHelper.queryInventory(false, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (inventory != null) {
            List purchases = inventory.getPurchases();
            Iterator itor = purchases.iterator();
            PurchaseRecord purchase;
            while (itor.hasNext()) {
                purchase = (PurchaseRecord) itor.next();
                if (TextUtils.isEmpty(accountId) || purchase.getAccountId().equalsIgnoreCase(accountId)) {
                    if (purchase.getItemType() == ProductType.ITEM_TYPE_SUBS) {
                        return needsIhsUpload(purchase);
                    }
                }
            }
        }
        return false;
    }


    @Override
    public void removeListener(VerifyListener listener) {
        listeners.remove(listener);
        listenerHandlers.remove(listener);
    }

    @Override
    public void addListener(VerifyListener listener) {
        // Calls made off the main thread are ignored, and a listener already present is not added
        // twice.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                // With a null handler, notifyListeners calls this listener directly on whichever
                // thread reports the result.
                listenerHandlers.put(listener, null);
            }
        }
    }

    public void notifyListeners(final BillingResult billingResult, final PurchaseInfo info) {
        for (final VerifyListener listener : (ArrayList<VerifyListener>) listeners) {
            if (listener != null) {
                Handler handler = null;
                if (listenerHandlers.containsKey(listener)) {
                    handler = (Handler) listenerHandlers.get(listener);
                }
                // A listener with a Handler is called later on that Handler's thread; without one,
                // it is called before the loop moves on.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(billingResult, info);
                        }
                    });
                } else {
                    listener.onResult(billingResult, info);
                }
            }
        }
    }

    @Override
    public void setAutoConsume(boolean isAutoConsume) {
        // Only switches SharpLog output on or off; nothing here changes consume behaviour.
        SharpLog.enabled = isAutoConsume;
    }

    // uploads each purchase delivered by the billing flow to IHS
    protected boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns what the helper reports about the result; the incoming request code goes with
        // each upload and with the 2000 error, so listeners can match replies to their request.
        return queryHelper.handleActivityResult(requestCode, resultCode, data, new RestoreCallback() {
            @Override
            public void onPurchaseRestored(PurchaseRecord purchase) {
                try {
                    uploadToIhs(purchase, requestCode);
                } catch (Exception e) {
                    SharpLog.log("restore exception catch:" + e.getMessage());
                    notifyListeners(new BillingResult(2000, "IHSServer ERROR, please try later", requestCode), null);
                }
            }
        });
    }
}
