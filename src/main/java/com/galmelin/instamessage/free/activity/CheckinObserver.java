/*
 * Handles the daily check-in success event. The data must be a Boolean: only true shows the alert,
 * and null throws when it is unboxed.
 */
package com.galmelin.instamessage.free.activity;

import java.util.Observable;
import java.util.Observer;

class CheckinObserver implements Observer {
    final MainTabsController owner;
    CheckinObserver(MainTabsController o) {
        owner = o;
    }
    @Override
    public void update(Observable observable, Object data) {
        final boolean isNewCheckin = (Boolean) data;
        if (isNewCheckin) {
            owner.showCheckinAlert();
        }
    }
}
