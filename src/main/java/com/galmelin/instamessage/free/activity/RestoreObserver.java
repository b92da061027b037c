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
        // On ACTIVITY_RESTORE, the pending request is cancelled before finishing. onDestroy calls
        // cancelPendingRequest again.
        activity.cancelPendingRequest();
        activity.finish();
    }
}
