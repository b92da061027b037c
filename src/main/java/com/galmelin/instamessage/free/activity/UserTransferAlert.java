/*
 * Shows an animated alert panel that points the user to an app-store listing for a fixed package
 * id. onCreate logs that the alert was shown and wires two taps. The close icon dismisses the
 * panel, and the button dismisses it and opens the market page. Each tap is ignored when
 * CommonUtils.isRapidCall reports a repeated tap. The button text is also shrunk for French.
 */
package com.galmelin.instamessage.free.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.MarketUtils;
import com.eltevia.navigation.AnimatedPanel;
import com.eltevia.util.CommonUtils;

import java.util.Locale;

public class UserTransferAlert extends AnimatedPanel {
    public UserTransferAlert(Context context) {
        super(context, R.layout.usertransfer_alert);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        AnalyticsAgent.getInstance().logEvent("UserTransferAlert_IsShown");
        // The close icon passes true to dismissPanel, while the update button passes false; each
        // logs its own analytics event after dismissing.
        getRootView().findViewById(R.id.iv_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!CommonUtils.isRapidCall()) {
                            dismissPanel(true);
                            AnalyticsAgent.getInstance().logEvent("UserTransferAlert_Disappear");
                        }
                    }
                });

        TextView tvButton = (TextView) getRootView().findViewById(R.id.tv_button);
        tvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.isRapidCall()) {
                    dismissPanel(false);
                    // The market page opens from the host activity after the panel starts
                    // dismissing.
                    MarketUtils.getInstance().openMarket(getHost(), "com.galmelin.instamessage.free");
                    AnalyticsAgent.getInstance().logEvent("UserTransferAlert_UpdateButton_Clicked");
                }
            }
        });


        String lang = Locale.getDefault().getLanguage();

        // Only the language code is compared, so every French region gets the 14sp button text;
        // other languages keep the size from the layout.
        if (TextUtils.equals(lang, "fr")) {
            tvButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }


    }
}
