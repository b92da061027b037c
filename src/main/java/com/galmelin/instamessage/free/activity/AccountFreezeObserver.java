package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.core.session.AccountStatus;

import java.util.Observable;
import java.util.Observer;

class AccountFreezeObserver implements Observer {
    final LoginScreen screen;

    AccountFreezeObserver(LoginScreen screen) {
        this.screen = screen;
    }

    @Override
    public void update(Observable o, Object arg) {
        AccountStatus as = (AccountStatus) arg;
        // Only AccountFreeze_1006 reacts; null and other statuses are ignored. The cast throws
        // unless the host is a MainActivity.
        if (as != null && AccountStatus.AccountFreeze_1006 == as) {
            // Account Freeze
            ((MainActivity) screen.getHost()).showReportAlert(new AccountFreezeDismissTask(this), false);
        }
    }
}
