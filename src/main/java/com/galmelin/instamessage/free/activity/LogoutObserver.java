package com.galmelin.instamessage.free.activity;

import java.util.Observable;
import java.util.Observer;

/**
 * Two owners. For MainTabsController (LIB_ACCOUNT_LOGOUT_SUCCESS) it sets the kickout guard and
 * never clears it, so later kickouts are ignored. For a LogoutAwareActivity (USER_WILL_LOGOUT) it
 * closes that activity.
 */
class LogoutObserver implements Observer {
    final MainTabsController owner;
    final LogoutAwareActivity activity;
    LogoutObserver(MainTabsController o) {
        owner = o;
        activity = null;
    }

    LogoutObserver(LogoutAwareActivity activity) {
        owner = null;
        this.activity = activity;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (activity != null) {
            // On USER_WILL_LOGOUT, the pending request is cancelled before finishing. onDestroy calls
            // cancelPendingRequest again.
            activity.cancelPendingRequest();
            activity.finish();
            return;
        }
        owner.kickoutInProgress = true;
        ((MainActivity) owner.getHost()).clearOverlays();
    }
}
