package com.galmelin.instamessage.free.credits;

import android.content.Context;
import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.profile.PremiumGate;
import com.eltevia.navigation.AnimatedPanel;

/**
 * The alert PremiumGate.showCredits puts over the screen when the premium account has lapsed, or a
 * premium-only choice is made without one: Renew opens the premium purchase flow, Close (or a tap
 * outside the box) only closes it. runPendingActions (from AnimatedPanel) shows it; PremiumGate
 * keeps one at a time and closes it through renewClicked(false) once premium is back.
 */
public class ExpiredAlertDialog extends AnimatedPanel {

    public ExpiredAlertDialog(Context context) {
        super(context, R.layout.credits_expired_alert);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        getRootView().findViewById(R.id.tv_expired_renew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renewClicked(true);
            }
        });
        getRootView().findViewById(R.id.tv_expired_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renewClicked(false);
            }
        });
        getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renewClicked(false);
            }
        });
    }

    /**
     * Closes the alert; with renew the premium flow opens on the main tabs once it is gone, as the
     * sticker alert's go-premium button does. The context must be the MainActivity.
     */
    public void renewClicked(boolean renew) {
        dismissPanel(!renew);
        if (renew) {
            PremiumGate.gatePremium(((MainActivity) getContext()).getMainTabs());
        }
    }
}
