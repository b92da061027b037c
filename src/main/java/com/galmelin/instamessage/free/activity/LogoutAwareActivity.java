/*
 * Base activity that installs an empty main panel and subscribes to the logout and restore events
 * on the shared event bus. onDestroy cancels the subclass's pending request, then drops every
 * subscription that this activity owns.
 */
package com.galmelin.instamessage.free.activity;

import android.os.Bundle;

import com.eltevia.events.MainApplication;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;

public abstract class LogoutAwareActivity extends PanelActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMainPanel(new Panel(this));
        MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new LogoutObserver(this));
        MainApplication.eventBus.register(this, "ACTIVITY_RESTORE", new RestoreObserver(this));
    }

    @Override
    protected void onDestroy() {
        cancelPendingRequest();
        MainApplication.eventBus.unregisterOwner(this);
        super.onDestroy();
    }

    protected abstract void cancelPendingRequest();
}
