package com.galmelin.instamessage.free.activity;

import java.util.Observable;
import java.util.Observer;

/**
 * Sets the kickout guard and never clears it, so later kickouts are ignored.
 */
class LogoutObserver implements Observer {
    final MainTabsController owner;
    LogoutObserver(MainTabsController o) {
        owner = o;
    }
    @Override
    public void update(Observable observable, Object data) {
        owner.kickoutInProgress = true;
        ((MainActivity) owner.getHost()).clearOverlays();
    }
}
