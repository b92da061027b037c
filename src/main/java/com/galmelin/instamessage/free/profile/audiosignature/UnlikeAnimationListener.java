/*
 * When a like-button slide ends, clears likeAnimation and lets updateLikeButton set the final
 * visibility, which unlocks further slides and clicks.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.view.animation.Animation;

class UnlikeAnimationListener implements Animation.AnimationListener {

    final OtherInfoHeader owner;

    UnlikeAnimationListener(OtherInfoHeader owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // IGNORE
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Must be cleared first, because updateLikeButton does nothing while an animation is set.
        owner.likeAnimation = null;
        owner.updateLikeButton();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // IGNORE
    }
}
