/*
 * Premium subscription screen built from credits_panel. Two rows carry the month and year product
 * ids, and a text line shows whether the session profile is premium. A row tap is throttled, asks
 * IapManager for that product's subscription status for the session uid, shows a toast when
 * billing is unavailable, and logs the product to Flurry. The status line is set once at
 * construction and again on every LOGIN_USER_PROFILE_FINISHED event, and destroy drops that
 * subscription.
 */
package com.galmelin.instamessage.free.credits;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.base.BaseScreen;
import com.eltevia.events.MainApplication;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Premium purchase screen: one row per premium subscription (pid.pa.month, pid.pa.year). A tap
 * starts the purchase through IapManager; the billing result is verified on the server and
 * IapManager's listener sets the premium badge, after which LOGIN_USER_PROFILE_FINISHED refreshes
 * this screen. Premium users see their status above the rows.
 */
public class CreditsPanel extends BaseScreen {

    /**
     * Product ids for the two rows; the click handler passes the same string to IapManager and to
     * the PA_Purchase_Clicked event.
     */
    static final String SKU_MONTH = "com.galmelin.instafriends.pid.pa.month";
    static final String SKU_YEAR = "com.galmelin.instafriends.pid.pa.year";

    private final TextView statusText;

    public CreditsPanel(Context context) {
        super(context, R.layout.credits_panel);
        // Looked up before refreshStatus runs below, because refreshStatus writes into it.
        statusText = (TextView) getRootView().findViewById(R.id.tv_pa_status);
        bindProduct(R.id.rl_pa_month, SKU_MONTH);
        bindProduct(R.id.rl_pa_year, SKU_YEAR);
        refreshStatus();
        // Registered with this panel as owner, so unregisterOwner(this) in destroy removes it
        // together with any other observer this panel owns.
        MainApplication.eventBus.register(this, "LOGIN_USER_PROFILE_FINISHED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                refreshStatus();
            }
        });
        FlurryReporter.endEvent("PA_Purchase_Page_Show");
    }

    private void bindProduct(int rowId, final String sku) {
        getRootView().findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that CommonUtils.isRapidCall flags skips both the status check and the
                // log.
                if (CommonUtils.isRapidCall()) {
                    return;
                }
                int status = IapManager.getInstance().getSubscriptionStatus(sku, AccountManager.getSessionUid());
                // A negative status means billing is not available here.
                if (status < 0) {
                    Toast.makeText(getContext(), getContext().getString(R.string.iap_purchase_unavailable), Toast.LENGTH_LONG).show();
                }
                // Logged on every tap that passes the throttle, whether or not the toast was
                // shown.
                Map<String, String> params = new HashMap<>();
                params.put("product", sku);
                FlurryReporter.logEvent("PA_Purchase_Clicked", params);
            }
        });
    }

    /**
     * Being final, no subclass override can run when the constructor calls this on a partly built
     * panel.
     */
    final void refreshStatus() {
        statusText.setText(AccountManager.getProfile().isPremium() ? getContext().getString(R.string.pa_status_premium) : getContext().getString(R.string.pa_status_free));
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findHolder().setTitle(getContext().getString(R.string.pa_purchase_title));
    }

    @Override
    protected void destroy() {
        // Unregisters before the base teardown, so a later profile event cannot reach this
        // screen's text view.
        MainApplication.eventBus.unregisterOwner(this);
        super.destroy();
    }
}
