/*
 * Banner panel shown above LbsOffView's list. Tapping the banner opens the market page for a fixed
 * package and logs a click event. The close button slides both the list and the banner up by the
 * banner height over 500 ms, then dismisses the banner. The closing flag lets that sequence start
 * only once, and the list's bottom margin is negative during the slide and set back to zero
 * afterwards.
 */
package com.galmelin.instamessage.free.explore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.MarketUtils;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.FinishListener;
import com.eltevia.view.Gravity;
import com.eltevia.view.OffsetType;
import com.eltevia.view.ViewAnimator;

class LbsOffTip extends Panel {

    final LbsOffView lbsOffView;
    boolean closing = false;
    /**
     * Initialized after the super(...) call has run and before the rest of the constructor body.
     */
    private final ImageView closeButton = (ImageView) this.getRootView().findViewById(R.id.iv_lbs_off_close);
    final int tipHeight;

    public LbsOffTip(LbsOffView lbsOffView, Context context) {
        super(context, R.layout.explore_lbs_off_tip);
        // Scales an 86-unit height from a 640-wide layout to the screen width using integer
        // division; e.g. a 1080 px width gives 86*1080/640 = 145.
        this.tipHeight = 86 * PanelActivity.getDisplayMetrics().widthPixels / 640;
        this.lbsOffView = lbsOffView;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getRootView().findViewById(R.id.layout_bg).getLayoutParams();
        params.height = tipHeight;
        this.getRootView().findViewById(R.id.layout_bg).setLayoutParams(params);
        this.getRootView().findViewById(R.id.nearby_tip_icon).setVisibility(View.GONE);
        this.getRootView().findViewById(R.id.explore_lbs_off_text).setVisibility(View.GONE);
        this.getRootView().findViewById(R.id.layout_bg).setBackgroundResource(R.drawable.selector_ad_explore_instamessage);
        this.closeButton.setBackgroundResource(R.drawable.selector_ad_explore_close_white);

        this.getRootView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                // Taps for which CommonUtils.isRapidCall() returns true are ignored.
                if (!CommonUtils.isRapidCall()) {
                    MarketUtils.getInstance().openMarket(LbsOffTip.this.getHost(), "com.galmelin.instamessage.free");
                    AnalyticsAgent.getInstance().logEvent("UserTransferBanner_Clicked");
                }

            }
        });
        this.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                // Set once and never cleared here, so later close taps, during or after the
                // animation, do nothing.
                if (!LbsOffTip.this.closing) {
                    LbsOffTip.this.closing = true;
                    ViewGroup.MarginLayoutParams listParams = (ViewGroup.MarginLayoutParams) LbsOffTip.this.lbsOffView.listView.getLayoutParams();
                    // The negative bottom margin lets the list extend downward by tipHeight, so no
                    // gap opens at its bottom while it moves up.
                    listParams.bottomMargin = -tipHeight;
                    LbsOffTip.this.lbsOffView.listView.setLayoutParams(listParams);
                    ViewAnimator listAnimator = new ViewAnimator(LbsOffTip.this.lbsOffView.listView, 500);
                    listAnimator.setOffsetY(-tipHeight, Gravity.ORIGIN, OffsetType.RELATIVE);
                    LbsOffTip.this.lbsOffView.host.addViewHandler(listAnimator);
                    ViewAnimator tipAnimator = new ViewAnimator(LbsOffTip.this.getRootView(), 500);
                    tipAnimator.setOffsetY(-tipHeight, Gravity.ORIGIN, OffsetType.RELATIVE);
                    tipAnimator.setListener(new FinishListener() {
                        @Override
                        public void onFinished(boolean canceled) {
                            // When the banner slide ends, canceled or not, the banner is dismissed
                            // and the list margin goes back to 0.
                            LbsOffTip.this.dismiss();
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) LbsOffTip.this.lbsOffView.listView.getLayoutParams();
                            params.bottomMargin = 0;
                            LbsOffTip.this.lbsOffView.listView.setLayoutParams(params);
                        }
                    });
                    LbsOffTip.this.lbsOffView.host.addViewHandler(tipAnimator);
                    AnalyticsAgent.getInstance().logEvent("UserTransferBanner_Disappear");
                }

            }
        });
    }
}
