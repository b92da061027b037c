/*
 * Reacts to the kicked-out event that LoginScreen registers. When the argument is the
 * AccountFreeze_1006 error, it asks the hosting MainActivity to show a report alert, and that
 * alert's follow-up task closes the login screen.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.account2.AccountErrorType;

import java.util.Observable;
import java.util.Observer;

class AccountFreezeObserver implements Observer {
    final LoginScreen screen;

    AccountFreezeObserver(LoginScreen screen) {
        this.screen = screen;
    }

    @Override
    public void update(Observable o, Object arg) {
        // The cast assumes each notification carries an AccountErrorType or null; any other
        // argument type throws ClassCastException.
        AccountErrorType as = (AccountErrorType) arg;
        if (as != null && AccountErrorType.AccountFreeze_1006 == as) {
            // Account Freeze
            ((MainActivity) screen.getHost()).showReportAlert(new AccountFreezeDismissTask(this), false);
        }
    }
}
