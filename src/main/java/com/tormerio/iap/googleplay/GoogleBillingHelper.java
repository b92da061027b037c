/*
 * Binds to the Play billing service and waits for it to connect before any other call can succeed.
 * startSetup sets setupComplete once the service confirms in-app support. The remote calls behind
 * queryInventory and consume then go through the bound service, and both methods throw
 * IapException until setup is done. A purchase runs in two steps: launchPurchase stores the
 * request code and product type, then handleActivityResult matches the result against them and
 * builds a PurchaseRecord for the callback. dispose clears all of this.
 */
package com.tormerio.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.tormerio.iap.service.BillingResult;
import com.tormerio.iap.service.ProductType;
import com.tormerio.iap.service.PurchaseCallback;
import com.tormerio.iap.service.PurchaseServiceFactory;
import com.tormerio.iap.service.StoreType;
import com.tormerio.iap.verify.SharpLog;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing service (in-app billing API 3): binds to it, lists owned purchases,
 * starts the buy flow in the waiting PurchaseActivity, reads its result and consumes items.
 */
public class GoogleBillingHelper {
    private static final int API_VERSION = 3;
    private static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Public and written only here, so callers can check readiness. A disconnected service leaves
     * it true, which is why checks also test service.
     */
    public boolean setupComplete = false;
    private final Context context;
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * -1 means no purchase is waiting for a result. Only one can wait at a time, because a new
     * launch overwrites the code and type.
     */
    private int pendingRequestCode = -1;
    private ProductType pendingType;

    public GoogleBillingHelper(Context context) {
        // Keeps the application context when there is one, so the binding and unbinding are made
        // on that context and not on a passed-in activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Binds to the billing service; the callback hears whether in-app billing is supported.
     */
    public void startSetup(final PurchaseCallback callback) {
        // Runs later, after bindService has returned, so the callback hears of success or an
        // unsupported device only after startSetup is over.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(),
                            ProductType.ITEM_TYPE_INAPP.value);
                    // Any nonzero code leaves setupComplete false, so every later checkSetup
                    // throws.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        callback.onError("Error checking for billing v3 support: " + response);
                        return;
                    }
                    setupComplete = true;
                    callback.onSuccess();
                } catch (RemoteException e) {
                    callback.onError("RemoteException while setting up in-app billing.");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When the bind is refused, the connection is dropped so that dispose does not try to
        // unbind it.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            callback.onError("Billing service unavailable on device.");
        }
    }

    /**
     * Owned in-app items and subscriptions. No SKU details are fetched, so the arguments are not
     * used.
     */
    public InventoryResult queryInventory(boolean querySkuDetails, List moreSkus) throws IapException {
        checkSetup();
        InventoryResult inventory = new InventoryResult();
        // In-app items are added before subscriptions.
        queryPurchases(inventory, ProductType.ITEM_TYPE_INAPP);
        queryPurchases(inventory, ProductType.ITEM_TYPE_SUBS);
        return inventory;
    }

    private void queryPurchases(InventoryResult inventory, ProductType type) throws IapException {
        String continuationToken = null;
        try {
            // The first page is asked for with a null token, and each page may return a token for
            // the next one. The loop stops on a null or empty token.
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), type.value,
                        continuationToken);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IapException("getPurchases failed: " + response);
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // A page without a data list adds nothing. Signatures are read by the same index
                // as the data list.
                for (int i = 0; dataList != null && i < dataList.size(); i++) {
                    inventory.addPurchase(new PurchaseRecord(type, dataList.get(i), signatureList.get(i)));
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            // The partly filled inventory is dropped, because the exception leaves queryInventory
            // before it returns.
            throw new IapException("Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IapException("Error parsing purchase JSON.");
        }
    }

    public void consume(PurchaseRecord purchase) throws IapException {
        checkSetup();
        // Only in-app items are consumed; subscriptions are refused here, before any remote call.
        if (purchase.getItemType() != ProductType.ITEM_TYPE_INAPP) {
            throw new IapException("Items of type " + purchase.getItemType() + " can't be consumed.");
        }
        if (TextUtils.isEmpty(purchase.getToken())) {
            throw new IapException("No token for sku " + purchase.getProductId());
        }
        try {
            // The item is consumed by its purchase token, which PurchaseRecord takes from "token"
            // or, when that is missing, from "purchaseToken".
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IapException("Error consuming sku " + purchase.getProductId() + ": " + response);
            }
        } catch (RemoteException e) {
            throw new IapException("Remote exception while consuming sku " + purchase.getProductId());
        }
    }

    /**
     * Unbinds from the service; startSetup must run again before further use.
     */
    public void dispose() {
        setupComplete = false;
        // unbindService throws IllegalArgumentException for a connection that is not bound. That
        // exception is swallowed here, so calling dispose twice does no harm.
        if (serviceConnection != null) {
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
            }
        }
        serviceConnection = null;
        service = null;
    }

    /**
     * Starts the store's buy screen from the PurchaseActivity waiting under requestCode. When the
     * store refuses the buy screen, its response code is reported as the result and that activity is
     * finished; when the buy screen cannot start, finishing the activity reports the purchase as not made.
     */
    public void launchPurchase(String sku, ProductType type, int requestCode, String payload) {
        // The waiting screen is found by requestCode. Without it nothing is started or finished,
        // and no result is reported.
        Activity activity = (Activity) PurchaseActivity.getPendingActivities().get(requestCode);
        if (activity == null) {
            SharpLog.log("No purchase screen for request " + requestCode);
            return;
        }
        // The screen is finished without a billing result being reported.
        if (!setupComplete || service == null) {
            SharpLog.log("Billing not set up; purchase of " + sku + " not started.");
            activity.finish();
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, type.value,
                    payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // A missing buy intent counts as a failure even when the response code is OK. The
            // failure is reported under the same requestCode through the Google helper from
            // PurchaseServiceFactory.
            if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
                SharpLog.log("Unable to buy item " + sku + ", error response: " + response);
                ((PurchaseActivity) activity).resultReceived = true;
                ((GooglePlayBilling) PurchaseServiceFactory.getHelper(context, StoreType.GOOGLE)).notifyListeners(
                        new BillingResult(response, "Unable to buy item " + sku, requestCode), null);
                activity.finish();
                return;
            }
            // These must be set before the buy screen starts, because handleActivityResult needs
            // them to match the result and to type the PurchaseRecord.
            pendingRequestCode = requestCode;
            pendingType = type;
            // The store's result comes back to this activity under the same requestCode.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            SharpLog.log("Remote exception while starting purchase of " + sku);
            activity.finish();
        } catch (IntentSender.SendIntentException e) {
            SharpLog.log("Could not send the buy intent for " + sku);
            activity.finish();
        }
    }

    /**
     * Reads the buy screen's result. A completed purchase goes to the callback. Returns false for a
     * request code this helper did not start.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, RestoreCallback callback) {
        if (requestCode != pendingRequestCode) {
            return false;
        }
        // Cleared before any other check, so a second result for the same code returns false.
        pendingRequestCode = -1;
        // The code still counts as handled, but the callback is not called.
        if (data == null) {
            SharpLog.log("Null data in purchase result.");
            return true;
        }
        Object code = data.getExtras() != null ? data.getExtras().get("RESPONSE_CODE") : null;
        // A missing or non-numeric RESPONSE_CODE counts as OK. For example, an Integer 7 gives 7,
        // while no extra gives 0.
        int response = code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // The callback is called only when the activity result is OK, the response is OK and both
        // the data and the signature are present.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null
                && signature != null) {
            try {
                callback.onPurchaseRestored(new PurchaseRecord(pendingType, purchaseData, signature));
            } catch (JSONException e) {
                SharpLog.log("Failed to parse purchase data.");
            }
        } else {
            SharpLog.log("Purchase not completed: result " + resultCode + ", response " + response);
        }
        return true;
    }

    private void checkSetup() throws IapException {
        // service is checked too, because a disconnect clears it while setupComplete stays true.
        if (!setupComplete || service == null) {
            throw new IapException("Billing helper is not set up.");
        }
    }
}
