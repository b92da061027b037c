/*
 * Forwards APP_REMOTE_NOTIFICATION_RECEIVED to handleLoginPush. The data must be a non-null
 * Bundle, because that method reads from it directly.
 */
package com.galmelin.instamessage.free.activity;

import android.os.Bundle;

import java.util.Observable;
import java.util.Observer;

class PushBundleObserver implements Observer {
    final MainTabsController owner;
    PushBundleObserver(MainTabsController o) {
        owner = o;
    }
    @Override
    public void update(Observable observable, Object data) {
        owner.handleLoginPush((Bundle) data);
    }
}
