/*
 * When the profile is about to become premium, re-runs alignInfoLayout, which reads the profile's
 * current premium state.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import java.util.Observable;
import java.util.Observer;

class PremiumChangeObserver implements Observer {

    final OtherInfoHeader owner;

    PremiumChangeObserver(OtherInfoHeader owner) {
        this.owner = owner;
    }

    @Override
    public void update(Observable observable, Object data) {
        owner.alignInfoLayout();
    }
}
