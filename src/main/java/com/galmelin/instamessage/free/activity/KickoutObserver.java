package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.account.session.KickoutReason;

import java.util.Observable;
import java.util.Observer;

/**
 * Data must be a KickoutReason.
 */
class KickoutObserver implements Observer {
    final MainTabsController owner;
    KickoutObserver(MainTabsController o) {
        owner = o;
    }
    @Override
    public void update(Observable observable, Object data) {
        final KickoutReason reason = (KickoutReason) data;
        owner.handleKickout(reason);
    }
}
