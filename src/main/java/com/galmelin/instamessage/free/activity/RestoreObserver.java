package com.galmelin.instamessage.free.activity;

import java.util.Observable;
import java.util.Observer;

class RestoreObserver implements Observer {
    final LogoutAwareActivity activity;

    RestoreObserver(LogoutAwareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void update(Observable o, Object arg) {
        // On ACTIVITY_RESTORE, metrics refresh before finishing. onDestroy calls
        // updateDisplayMetrics again.
        activity.updateDisplayMetrics();
        activity.finish();
    }
}
