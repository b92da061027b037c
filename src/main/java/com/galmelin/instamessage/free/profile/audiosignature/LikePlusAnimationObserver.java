/*
 * Starts the like button's slide-in when a like-plus animation is announced; the event data is the
 * duration in milliseconds.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import java.util.Observable;
import java.util.Observer;

class LikePlusAnimationObserver implements Observer {

    final OtherInfoHeader owner;

    LikePlusAnimationObserver(OtherInfoHeader owner) {
        this.owner = owner;
    }

    @Override
    public void update(final Observable observable, final Object data) {
        owner.animateLikeButton(true, (Integer) data);
    }
}
