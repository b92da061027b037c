/*
 * Listens for the end of the premium badge's resize animation and, whether or not it completed,
 * tells the profile header that the SHOW_BADGE step is done.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import com.galmelin.instamessage.free.profile.AnimationStep;
import com.eltevia.view.FinishListener;

class BadgeAnimationCallback implements FinishListener {

    final BadgeAnimationRunnable owner;

    BadgeAnimationCallback(BadgeAnimationRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished(boolean completed) {
        owner.owner.owner.sendEvent("PROFILE_EVENT_ANIMATION_DID_FINISH", AnimationStep.SHOW_BADGE);
    }
}
