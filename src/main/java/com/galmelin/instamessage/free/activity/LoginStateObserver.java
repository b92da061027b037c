/*
 * On the login-profile event, compares the incoming profile's premium flag with the stored
 * profile's. When they differ, a user who gained premium has credits hidden and one who lost it
 * has credits shown. The device token status is reported on every event.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.profile.PremiumGate;

import java.util.Observable;
import java.util.Observer;

class LoginStateObserver implements Observer {
    final MainTabsController owner;
    LoginStateObserver(MainTabsController o) {
        owner = o;
    }
    @Override
    public void update(Observable observable, Object data) {
        // A null payload or a missing stored profile skips the premium check but still reaches the
        // token report.
        if (data != null) {
            final UserProfile up = (UserProfile) data;
            final UserProfile self = AccountManager.getProfile();
            if (self != null) {
                if (up.isPremium() != self.isPremium()) {
                    if (up.isPremium()) {
                        PremiumGate.dismissCredits();
                    } else {
                        PremiumGate.showCredits(owner.getContext());
                    }
                }
            }
        }
        FlurryReporter.reportDeviceTokenStatus();
    }
}
