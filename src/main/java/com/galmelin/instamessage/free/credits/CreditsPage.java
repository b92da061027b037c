/*
 * Shows the user's credit balance and a list of credit packs to buy, plus an ad pager when opened
 * from the profile. The price list is built once from remote config by a field initializer, then
 * the constructor wires the views and CreditsAdapter, registers two billing listeners with
 * IapManager, subscribes to CREDITS_CHANGED and starts a balance refresh. refreshCredits shows the
 * cached balance, queries the server and then shows either the content or a tap-to-retry failure
 * view. While the adapter has a purchase in progress, the purchasing flag holds the page against
 * dismissal and the back key. destroy cancels any pending query and unregisters both listeners.
 */
package com.galmelin.instamessage.free.credits;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.api.ApiResponse;
import com.galmelin.instamessage.free.base.BaseScreen;
import com.galmelin.instamessage.free.credits.earn.CreditsManager;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.photoview.PrivateNoteSender;
import com.galmelin.instamessage.free.view.IMPageControlViewPager;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.iap.service.BillingResult;
import com.tormerio.iap.service.PurchaseInfo;
import com.tormerio.iap.service.VerifyListener;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.AnimatedPanel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.navigation.PanelHeader;
import com.eltevia.util.CommonUtils;

import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class CreditsPage extends BaseScreen {
    /**
     * Integer.MIN_VALUE until a product is tapped. After that it holds the last status from
     * IapManager.getPurchaseStatus, where non-negative means a purchase was started.
     */
    int purchaseStatus = Integer.MIN_VALUE;
    /**
     * Set by the adapter when a purchase starts. While it is true, dismissPanel and
     * handleBackPress keep the page open.
     */
    boolean purchasing;
    /**
     * Dismissed without animation in both onDestroy and destroy when non-null.
     */
    AnimatedPanel adView;
    private RelativeLayout refreshFailView;
    View contentView;
    View loadingView;
    private String from;
    private TextView creditsText;
    /**
     * Field initializers run after the BaseScreen constructor returns but before the constructor
     * body, so getContext() is available while from and showFreeRewards are still unset. The list
     * is built once and is not rebuilt by refreshCredits.
     */
    ArrayList priceItems = runPendingActions();
    private ListView addList;
    private CreditsAdapter adapter;
    /**
     * Non-null only while a balance query is in flight. The callback clears it, and destroy
     * cancels it.
     */
    private ApiRequest creditsLoader;
    private VerifyListener iapListener;
    /**
     * Ends the purchase state (loading view, disabled stack, purchasing) when the started purchase
     * reports back.
     */
    private VerifyListener purchaseListener;
    boolean showFreeRewards = false;

    public CreditsPage(Context c, String from) {
        super(c, R.layout.credits);
        setKeepOnHide(true);
        this.from = from;
        // Set before findViews creates the adapter, which checks this flag on every getCount and
        // getView.
        showFreeRewards = RemoteConfigReader.getBoolean("FreeRewardsOpen", false) || CreditsManager.isCreditsOpen();
        findViews();
        // The first call to IapManager.getInstance() in the app constructs the billing singleton.
        registerIapListener();
        // Every credits change reruns the full refresh, including the loading state and a server
        // query.
        MainApplication.eventBus.register(this, "CREDITS_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                refreshCredits();
            }
        });

        refreshCredits();
    }

    private void findViews() {
        View rootView = getRootView();
        creditsText = (TextView) rootView.findViewById(R.id.tv_count_from_other);
        loadingView = rootView.findViewById(R.id.pb_credits);
        contentView = rootView.findViewById(R.id.credits_content);
        refreshFailView = (RelativeLayout) getRootView().findViewById(R.id.rl_refresh_fail);
        refreshFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCredits();
            }
        });
        // Compared case-insensitively. "Profile" shows the tip block and the ad pager; any other
        // value, including null, shows the account block instead.
        if ("Profile".equalsIgnoreCase(from)) {
            rootView.findViewById(R.id.rl_credits_tip).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rl_account_from_other).setVisibility(View.GONE);

            // setup pa ad
            final ArrayList<CreditsAdItem> list = new ArrayList<>();
            // The like-plus item is always first. The private-note item is added only when
            // PrivateNoteSender.isCostTestEnabled() returns true.
            list.add(getLikeplusItem());
            if(PrivateNoteSender.isCostTestEnabled()){
                list.add(new CreditsAdItem(R.layout.credits_ad_private_note, null, null));
            }
            final IMPageControlViewPager adViewPager = (IMPageControlViewPager) rootView.findViewById(R.id.adViewPager);
            adViewPager.init(this, list, 0, CreditsAdCell.class, R.drawable.pagecontrol_points_normal, R.drawable.pagecontrol_points_selected);
            adViewPager.setItemSpacing(PanelActivity.dpToPx(4.0F), PanelActivity.dpToPx(4.0F), PanelActivity.dpToPx(4.0F));
        } else {
            rootView.findViewById(R.id.rl_credits_tip).setVisibility(View.GONE);
            rootView.findViewById(R.id.rl_account_from_other).setVisibility(View.VISIBLE);
        }

        addList = (ListView) rootView.findViewById(R.id.lv_credits_add_list);
        adapter = new CreditsAdapter(this, getContext());
        addList.setAdapter(adapter);
    }

    /**
     * Uses the default locale's grouping. For example, 12345 shows as "12,345" in a US English
     * locale.
     */
    void updateCreditsText(int count) {
        String countStr = NumberFormat.getInstance(Locale.getDefault()).format(count);
        creditsText.setText(countStr);
    }

    /**
     * true shows the content and false shows the failure view, whose tap calls refreshCredits
     * again. The loading spinner is hidden in both cases.
     */
    void dismissPresentedPanel(boolean result) {
        refreshFailView.setVisibility(result ? View.GONE : View.VISIBLE);
        contentView.setVisibility(result ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(View.GONE);
    }


    /**
     * Returns null when the "CreditsPricesList" key is missing, when its value is not a Map, or
     * when reading the config throws. runPendingActions then yields an empty list.
     */
    public static Map getCreditsPrices() {
        Map map = null;
        try {
            map = (Map) RemoteConfigReader.getDataMap().get("CreditsPricesList");
        } catch (Exception ignored) {

        }
        return map;
    }

    /**
     * The cached balance is written first so the number is already current when the content
     * reappears. The server query then replaces it, or the failure view is shown.
     */
    final void refreshCredits() {
        showLoading();
        final ArrayList<String> list = new ArrayList<>();
        list.add("credits");
        updateCreditsText(AccountManager.getCredits());
        creditsLoader = ApiRequests.queryUserAttributes(AccountManager.getInstagramId(), list, new ApiRequest.Callback() {
            @Override
            public void onCompleted(ApiRequest apiRequest, ApiResponse response) {
                creditsLoader = null;
                if (response.isSuccess()) {
                    JSONObject jb = (JSONObject) response.getResults();
                    try {
                        JSONObject userAttr = jb.getJSONObject("user_attributes");
                        // The value must unbox as an Integer. A missing key or any other JSON type
                        // throws and falls through to the failure view.
                        final int credits = (int) userAttr.get("credits");
                        AccountManager.setCredits(credits);
                        updateCreditsText(credits);
                        dismissPresentedPanel(true);

                        // Rebinds the rows so state such as the new badge is redrawn. The product
                        // list itself is unchanged.
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                        dismissPresentedPanel(false);
                    }
                } else {
                    dismissPresentedPanel(false);
                }
            }
        });
        creditsLoader.start();
    }

    private void showLoading() {
        refreshFailView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Both listeners stay registered with IapManager until destroy. IapManager's own constructor
     * adds a listener with the same logic as the one built here.
     */
    private void registerIapListener() {
        iapListener = new VerifyListener() {

            @Override
            public void onResult(BillingResult result, PurchaseInfo purchaseInfo) {
                Logger.log("result:" + result);
                if (purchaseInfo != null) {
                    // The month and year product ids take the subscription path. It marks the
                    // profile badge only when the purchase account matches the session uid and the
                    // result succeeded.
                    if (purchaseInfo.getProductId().equalsIgnoreCase("com.galmelin.instafriends.pid.pa.month") ||
                            purchaseInfo.getProductId().equalsIgnoreCase("com.galmelin.instafriends.pid.pa.year")) {
                        //check id
                        if (purchaseInfo.getAccountId().equalsIgnoreCase(AccountManager.getSessionUid()) && result.isSuccess2()) {
                            UserProfile profile = AccountManager.getProfile();
                            profile.profileBadge = 1;
                            AccountManager.saveProfile(profile);
                            MainApplication.eventBus.postWithData("LOGIN_USER_PROFILE_FINISHED", (Object) null);
                        }
                    } else {
                        if (result.isSuccess2()) {
                            try {
                                // Every other product updates the stored balance from the
                                // purchase's balance string. A non-numeric string throws
                                // NumberFormatException, which is only logged.
                                AccountManager.setCredits(Integer.valueOf(purchaseInfo.getBalance()));
                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                        }
                    }
                }
            }
        };

        IapManager.getInstance().addListener(iapListener);
        // Kept in a field so destroy can remove the same instance.
        IapManager.getInstance().addListener(purchaseListener = new CreditsPurchaseListener(this));
    }

    @Override
    public void dismissPanel(boolean animated) {
        // A dismiss request that arrives during a purchase is dropped, not deferred.
        if (!purchasing)
            super.dismissPanel(animated);
    }

    /**
     * Builds one CreditsProduct per config entry and places each one by its key rather than by map
     * order. The list starts with one placeholder per entry, and each recognised key overwrites
     * its slot. For example, a map holding product_2, product_0 and product_1 fills slots 2, 0 and
     * 1. A map holding only product_0 and product_3 has two slots, so setting index 3 throws, the
     * error is logged and slot 1 keeps an empty placeholder.
     */
    public ArrayList runPendingActions() {
        Map priceInfo = getCreditsPrices();
        ArrayList<CreditsProduct> pendingActions = new ArrayList<>();

        if (priceInfo != null) {
            for (int i = 0; i < priceInfo.size(); i++) {
                CreditsProduct item = new CreditsProduct();
                pendingActions.add(item);
            }

            Iterator it = priceInfo.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (priceInfo.get(key) != null) {
                    Map p = null;
                    try {
                        p = (Map) priceInfo.get(key);
                    } catch (Exception e) {
                    }

                    if (p != null) {

                        CreditsProduct product;

                        try {
                            product = new CreditsProduct();
                            // Keys outside product_0 to product_4 keep index 10. With fewer than
                            // eleven entries, set throws and the catch below logs it.
                            int position = 10;
                            product.productKey = key;
                            if (product.productKey.equalsIgnoreCase("product_0")) {
                                position = 0;
                                product.priceText = "$" + AppUtils.formatNumber(Double.valueOf(2.99));
                                product.productSku = "com.galmelin.instafriends.pid.tier1";
                                product.iconRes = R.drawable.points_1;
                            } else if (product.productKey.equalsIgnoreCase("product_1")) {

                                position = 1;
                                product.priceText = "$" + AppUtils.formatNumber(Double.valueOf(9.99));
                                product.productSku = "com.galmelin.instafriends.pid.tier2";
                                product.iconRes = R.drawable.points_2;
                            } else if (product.productKey.equalsIgnoreCase("product_2")) {

                                position = 2;
                                product.priceText = "$" + AppUtils.formatNumber(Double.valueOf(19.99));
                                product.productSku = "com.galmelin.instafriends.pid.tier3";
                                product.iconRes = R.drawable.points_2;
                            } else if (product.productKey.equalsIgnoreCase("product_3")) {

                                position = 3;
                                product.priceText = "$" + AppUtils.formatNumber(Double.valueOf(49.99));
                                product.productSku = "com.galmelin.instafriends.pid.tier4";
                                product.iconRes = R.drawable.points_3;
                            } else if (product.productKey.equalsIgnoreCase("product_4")) {

                                position = 4;
                                product.priceText = "$" + AppUtils.formatNumber(Double.valueOf(99.99));
                                product.productSku = "com.galmelin.instafriends.pid.tier5";
                                product.iconRes = R.drawable.points_3;
                            }
                            product.credits = (String) p.get("credits");
                            product.isHot = false;
                            try {
                                // A missing "isHot" entry throws inside this inner catch and
                                // leaves isHot false.
                                product.isHot = Boolean.parseBoolean(p.get("isHot").toString());
                            } catch (Exception ignored) {
                            }
                            // The label is the localized prefix, a newline and the "save" value. A
                            // "save" of "0" clears it. A missing "save" throws at the check below,
                            // so the product is dropped and its placeholder stays.
                            product.saveLabel = getContext().getString(R.string.credit_panel_save_label) + "\n" + p.get("save");
                            if (p.get("save").toString().equalsIgnoreCase("0")) {
                                product.saveLabel = "";
                            }
                            // Replaces the placeholder at the key's fixed index.
                            pendingActions.set(position, product);
                        } catch (Exception e) {
                            Logger.log("err:" + e.getLocalizedMessage());

                        }
                    }
                }

            }
            return pendingActions;
        }

        return pendingActions;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        HashMap<String, String> flurryParams = new HashMap<>();
        flurryParams.put("from", from);
        AnalyticsAgent.getInstance().logEvent("CreditsPage_isShowed", flurryParams);
        // The header is optional. Without one, only the analytics event is logged.
        PanelHeader header = findHolder();
        if (header != null) {
            // The profile entry gets its own title and no back button. Every other entry point
            // gets the add-credits title and a back button.
            if ("Profile".equalsIgnoreCase(from)) {
                header.setTitle(getContext().getString(R.string.credits_panel_caption));
            } else {
                header.setTitle(getContext().getString(R.string.credits_add_panel_caption));
                header.showBackButton();
            }
            LinearLayout layout = new LinearLayout(getContext());
            final TextView textview = new TextView(getContext());
            // Keeps the header balance text in step with credit changes, separately from the
            // balance text in the page body.
            MainApplication.eventBus.register(CreditsPage.this, "CREDITS_CHANGED", new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    textview.setText(NumberFormat.getInstance(Locale.getDefault()).format(AccountManager.getCredits()));
                }
            });
            textview.setTextColor(Color.WHITE);
            textview.setText(NumberFormat.getInstance(Locale.getDefault()).format(AccountManager.getCredits()));
            textview.setTextSize(14);
            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            // setMargins takes pixels, so this is a 10 px right margin. The same params object is
            // reused for the balance icon.
            params.setMargins(0, 0, 10, 0);
            textview.setLayoutParams(params);
            layout.addView(textview);
            ImageView imageview = new ImageView(getContext());
            imageview.setBackgroundResource(R.drawable.points_ad_balance);
            imageview.setLayoutParams(params);
            layout.addView(imageview);
            header.addRightView(layout);
        }

    }

    /**
     * The pager item whose tap pushes a PACreditsIntroPage onto the presenting panel, subject to
     * the same rapid-tap check as the list rows.
     */
    private CreditsAdItem getLikeplusItem() {
        return new CreditsAdItem(R.layout.credits_ad_like_plus, getContext().getString(R.string.credits_try_likeplus), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.isRapidCall()) {
                    return;
                }

                // show pa
                PACreditsIntroPage paPage = new PACreditsIntroPage(getContext());
                paPage.setConsumesTouch(true);
                findPresentingPanel().pushPage(paPage, true);
            }
        });
    }

    @Override
    protected boolean handleBackPress() {
        // Returning true consumes the back key, so the page stays open while a purchase is
        // pending.
        if (purchasing) {
            return true;
        }
        return super.handleBackPress();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.dismissPanel(false);
            adView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void destroy() {
        // Cancelled first so a late response cannot update views that are being torn down.
        if (creditsLoader != null) {
            creditsLoader.cancel();
            creditsLoader = null;
        }

        // Both listeners are removed so the long-lived IapManager singleton stops calling into
        // this page.
        IapManager.getInstance().removeListener(iapListener);
        IapManager.getInstance().removeListener(purchaseListener);
        if (adView != null) {
            adView.dismissPanel(false);
        }
        super.destroy();
    }
}
