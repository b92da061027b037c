/*
 * Settings icon whose resource the page swaps to match its title bar style; unregister drops its
 * registrations, as owner, on the app event bus.
 */
package com.galmelin.instamessage.free.profile;

import android.widget.ImageView;

import com.eltevia.events.MainApplication;

public class SettingsButton {
    private ImageView icon;

    protected void unregister() {
        MainApplication.eventBus.unregisterOwner(this);
    }

    public void setIconResource(int resID) {
        icon.setBackgroundResource(resID);
    }
}
