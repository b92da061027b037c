/*
 * Redraws the like button whenever the like state changes; a running animation refreshes it itself
 * when it ends.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import java.util.Observable;
import java.util.Observer;

class LikeStateObserver implements Observer {

    final OtherInfoHeader owner;

    LikeStateObserver(OtherInfoHeader owner) {
        this.owner = owner;
    }

    @Override
    public void update(Observable observable, Object data) {
        owner.updateLikeButton();
    }
}
