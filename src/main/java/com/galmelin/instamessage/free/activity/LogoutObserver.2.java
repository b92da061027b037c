package com.galmelin.instamessage.free.activity;

import java.util.Observable;
import java.util.Observer;

class LogoutObserver implements Observer {
    final LogoutAwareActivity activity;

    LogoutObserver(LogoutAwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void update(Observable o, Object arg) {
        // On USER_WILL_LOGOUT, metrics refresh before finishing. onDestroy calls
        // updateDisplayMetrics again.
        activity.updateDisplayMetrics();
        activity.finish();
    }
}
