/*
 * Handles taps on the premium icon, which is wired only on other users' profiles. Rapid repeat
 * taps are dropped. A viewer whose own account is not premium triggers an analytics event and the
 * go-premium event; premium viewers trigger nothing.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.view.View;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.eltevia.util.CommonUtils;

class PremiumIconClickListener implements View.OnClickListener {

    final ProfileHeader owner;

    PremiumIconClickListener(ProfileHeader owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isRapidCall()) {
            return;
        }
        if (AccountManager.getProfile().isPremium()) {
            // Do nothing
        } else {
            FlurryReporter.endEvent("PA_Icon_Crown_Clicked");
            owner.logEvent("PROFILE_EVENT_GO_PREMIUM");
        }
    }
}
