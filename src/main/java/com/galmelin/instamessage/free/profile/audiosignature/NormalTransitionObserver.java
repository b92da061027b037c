/*
 * On a switch to the normal layout, re-lays out the photo and cover from the current isPremium
 * flag, and hides the audio panel and premium name row.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.view.View;

import java.util.Observable;
import java.util.Observer;

class NormalTransitionObserver implements Observer {

    final ProfileHeader owner;

    NormalTransitionObserver(ProfileHeader owner) {
        this.owner = owner;
    }

    @Override
    public void update(Observable observable, Object data) {
        owner.layoutPhoto();
        owner.alignCover();
        owner.actionHeader.setGone();
        owner.fullNameLayout.setVisibility(View.GONE);
    }
}
