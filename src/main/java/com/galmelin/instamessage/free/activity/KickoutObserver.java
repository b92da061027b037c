/*
 * Forwards LIB_ACCOUNT_KICKED_OUT events to handleKickout, where the kickoutInProgress guard
 * decides whether anything happens. Data of any other type throws ClassCastException at the cast.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.account2.AccountErrorType;

import java.util.Observable;
import java.util.Observer;

/**
 * Data must be an AccountErrorType.
 */
class KickoutObserver implements Observer {
    final MainTabsController owner;
    KickoutObserver(MainTabsController o) {
        owner = o;
    }
    @Override
    public void update(Observable observable, Object data) {
        final AccountErrorType reason = (AccountErrorType) data;
        owner.handleKickout(reason);
    }
}
