/*
 * Shows a two-banner ad strip whose height scales with screen width, lets callers pick,
 * cross-fade, slide in or slide out a banner, and reports clicks to analytics. Field initializers
 * run before the constructor body, so the height, the first banner layout and both shared click
 * listeners already exist when the constructor wires them up. The first banner's shared listener
 * is replaced right away, while the second banner keeps the premium gate. currentAd, set by showAd
 * or switchAd, decides which banner is visible and which name the click event reports.
 */
package com.galmelin.instamessage.free.explore;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.profile.PremiumGate;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.MarketUtils;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.view.FinishListener;
import com.eltevia.view.Gravity;
import com.eltevia.view.OffsetType;
import com.eltevia.view.ViewAnimator;

import java.util.HashMap;

public class ExploreAdView extends Panel {

    public ExploreAdView(Context context) {
        super(context, R.layout.explore_ad);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adLayout1.getLayoutParams();
        layoutParams.height = adHeight;
        adLayout1.setLayoutParams(layoutParams);
        adLayout1.setOnClickListener(adClickListener);
        closeButton1 = (ImageView) getRootView().findViewById(R.id.iv_close1);
        closeButton1.setOnClickListener(closeClickListener);
        getRootView().findViewById(R.id.iv_ad1).setBackgroundResource(R.drawable.selector_ad_explore_instamessage);
        // The first banner opens the store page instead of the shared ad listener
        adLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketUtils.getInstance().openMarket(getHost(), "com.galmelin.instamessage.free");
                AnalyticsAgent.getInstance().logEvent("UserTransferBanner_Clicked");
            }
        });

        adLayout2 = (RelativeLayout) getRootView().findViewById(R.id.layout_ad2);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) adLayout2.getLayoutParams();
        layoutParams2.height = adHeight;
        adLayout2.setLayoutParams(layoutParams2);
        adLayout2.setOnClickListener(adClickListener);
        closeButton2 = (ImageView) getRootView().findViewById(R.id.iv_close2);
        closeButton2.setOnClickListener(closeClickListener);
    }

    /**
     * Scales a 640-wide design with 86-pixel banners to the real width using truncating integer
     * math; a 1080-pixel-wide display gives 1080*86/640 = 145.
     */
    public static int computeAdHeight(){
        return (PanelActivity.getDisplayMetrics().widthPixels*86/640);
    }

    public final int adHeight = computeAdHeight();

    /**
     * Only logs two analytics events; nothing here hides the banner.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logEvent("EXPLORE_EVENT_AD_CLOSE_CLICK");
            AnalyticsAgent.getInstance().logEvent("UserTransferBanner_Disappear");
        }
    };

    private View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PremiumGate.gatePremium(((MainActivity) getHost()).getMainTabs());
            HashMap<String, String> params = new HashMap<String, String>();
            // Reads currentAd at click time, so any value other than 1 reports the second ad's
            // name.
            params.put("Advertisement_Name_Clicked", currentAd == 1 ? "ad_explore_show_1" : "ad_explore_show_2");
            AnalyticsAgent.getInstance().logEvent("PA_Advertisement_Clicked", params);
        }
    };
    final RelativeLayout adLayout1 = (RelativeLayout) getRootView().findViewById(R.id.layout_ad1);
    private final ImageView closeButton1;
    final RelativeLayout adLayout2;
    private final ImageView closeButton2;

    int currentAd;



    /**
     * Any index other than 1 or 2 leaves both banners invisible while still storing it in
     * currentAd.
     */
    void showAd(int index) {
        currentAd = index;
        adLayout1.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
        adLayout2.setVisibility(index == 2 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Moves the whole panel up by one banner height and dismisses it when the animator reports it
     * finished; animated runs go through the panel's view handler, otherwise the end state is
     * applied at once.
     */
    void slideOut(boolean animated, int duration) {
        ViewAnimator animator = new ViewAnimator(getRootView(), duration);
        animator.setOffsetY(-adHeight, Gravity.ORIGIN, OffsetType.RELATIVE);
        animator.setListener(new FinishListener() {
            @Override
            public void onFinished(boolean b) {
                dismiss();
            }
        });
        if (animated) {
            addViewHandler(animator);
        } else {
            animator.showImmediately();
        }
    }

    void slideIn(int duration) {
        ViewAnimator animator = new ViewAnimator(getRootView(), duration);
        // A positive offset moves the panel down by one banner height, the opposite of slideOut.
        animator.setOffsetY(adHeight, Gravity.ORIGIN, OffsetType.RELATIVE);
        addViewHandler(animator);
    }

    /**
     * Toggles only between 1 and 2; with no banner chosen yet it does nothing.
     */
    void switchAd() {
        if (currentAd == 1) {
            currentAd = 2;
        } else if (currentAd == 2) {
            currentAd = 1;
        } else {
            return;
        }
        // currentAd already holds the new banner here, so clicks during the 400 ms wait report the
        // new name; after the delay the old banner fades out while the new one fades in, both over
        // 500 ms.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimator animator1 = new ViewAnimator(currentAd == 1 ? adLayout2 : adLayout1, 500);
                ViewAnimator animator2 = new ViewAnimator(currentAd == 1 ? adLayout1 : adLayout2, 500);
                animator1.setAlphaRange(1, 0);
                animator2.setAlphaRange(0, 1);
                addViewHandler(animator1);
                addViewHandler(animator2);
            }
        }, 400);
    }
}
