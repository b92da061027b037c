/*
 * Lazily created singleton that wraps one Google store BillingService for the app. Construction
 * registers the five credit tier SKUs with the credits and IAP purchase endpoints, turns
 * auto-consume off and adds a default result listener. That listener marks the profile badge for a
 * subscription bought by the session user and updates the balance for other products. It also
 * subscribes to the foreground event, which calls queryPurchases, and to the profile-finished
 * event, which copies "credits" from its data. Pages start purchases through getPurchaseStatus and
 * attach or detach their own listeners; the service, when missing, gives -1 or does nothing.
 */
package com.galmelin.instamessage.free.credits;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.ApiEndpoints;
import com.tormerio.util.Logger;
import com.tormerio.iap.service.BillingResult;
import com.tormerio.iap.service.BillingService;
import com.tormerio.iap.service.PurchaseInfo;
import com.tormerio.iap.service.PurchaseServiceFactory;
import com.tormerio.iap.service.StoreType;
import com.tormerio.iap.service.VerifyListener;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class IapManager {

    private static IapManager instance;
    /**
     * Created in a field initializer, so it exists before the constructor body runs and depends on
     * MainApplication.getInstance() already being available.
     */
    private BillingService iapService = PurchaseServiceFactory.getHelper(MainApplication.getInstance() ,
            StoreType.GOOGLE);
    private VerifyListener iapListener;

    private IapManager()
    {
        ArrayList<String> products = new ArrayList<>();
        products.add("com.galmelin.instafriends.pid.tier1");
        products.add("com.galmelin.instafriends.pid.tier2");
        products.add("com.galmelin.instafriends.pid.tier3");
        products.add("com.galmelin.instafriends.pid.tier4");
        products.add("com.galmelin.instafriends.pid.tier5");
        iapService.requestPurchase("102" ,products, ApiEndpoints.creditsBuyUrl, ApiEndpoints.iapBuyUrl, null);
        // With auto-consume off, consumption is left to queryPurchases, which calls
        // consumePurchase for the session user on each foreground event.
        iapService.setAutoConsume(false);
        iapListener = new VerifyListener() {
            @Override
            public void onResult(BillingResult iabResult, PurchaseInfo purchaseInfo) {
                Logger.log("result:" + iabResult);
                if (purchaseInfo != null) {
                    if (purchaseInfo.getProductId().equalsIgnoreCase("com.galmelin.instafriends.pid.pa.month") ||
                            purchaseInfo.getProductId().equalsIgnoreCase("com.galmelin.instafriends.pid.pa.year")) {
                        // The subscription badge applies only when the purchase belongs to the
                        // logged-in session uid and the result reports success.
                        if (purchaseInfo.getAccountId().equalsIgnoreCase(AccountManager.getSessionUid()) && iabResult.isSuccess2()) {
                            UserProfile profile = AccountManager.getProfile();
                            profile.profileBadge = 1;
                            AccountManager.saveProfile(profile);
                            MainApplication.eventBus.postWithData("LOGIN_USER_PROFILE_FINISHED", (Object) null);
                        }
                    }
                    else {
                        if (iabResult.isSuccess2()) {
                            try {
                                AccountManager.setCredits(Integer.valueOf(purchaseInfo.getBalance()));
                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                        }
                    }
                }
            }
        };

        addListener(iapListener);
        MainApplication.eventBus.register(this, "HSIM_APP_ENTER_FOREGROUND", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
               queryPurchases();
            }
        });

        MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // The listeners here and in CreditsPage post this event with null data, and that
                // case is skipped. Only a JSONObject carrying an integer "credits" updates the
                // balance; any other shape is ignored.
                if (data != null) {
                    JSONObject response = (JSONObject) data;
                    try {
                        AccountManager.setCredits(response.getInt("credits"));
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    public static  IapManager getInstance() {
        // The second null check inside the lock stops a second construction when two threads pass
        // the first check together.
        if (instance == null)
            synchronized (IapManager.class) {
                if (instance == null)
                    instance = new IapManager();
            }
        return instance;
    }

    /**
     * -1 stands for a missing service. CreditsPage treats any negative status as unavailable and
     * shows a toast instead of starting the purchase.
     */
    public int getPurchaseStatus(String productSku, String uid) {
        if (iapService != null)
            return iapService.checkPurchase(productSku , uid);
        return -1;
    }

    /**
     * Falls back to -1 the same way when there is no service.
     */
    public int getSubscriptionStatus(String productSku, String uid) {
        if (iapService != null)
            return iapService.verifyPurchase(productSku, uid);
        return -1;
    }

    public void addListener(VerifyListener listener) {
        if (iapService != null)
            iapService.addListener(listener);
    }

    public void removeListener(VerifyListener listener) {
        if (iapService != null)
            iapService.removeListener(listener);
    }

    public void queryPurchases() {
        if (iapService != null)
            iapService.consumePurchase(AccountManager.getSessionUid());
    }

    public boolean isProductPurchased() {
        return iapService.isSupported(AccountManager.getSessionUid());
    }
}
