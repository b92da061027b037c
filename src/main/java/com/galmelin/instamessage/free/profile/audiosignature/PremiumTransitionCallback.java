/*
 * When the photo's grow animation finishes, posts the final transition step to the header's
 * message queue instead of running it inside the animator callback.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import com.eltevia.view.FinishListener;

class PremiumTransitionCallback implements FinishListener {

    final PremiumTransitionObserver owner;

    PremiumTransitionCallback(PremiumTransitionObserver owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished(boolean completed) {
        owner.owner.post(new PremiumTransitionRunnable(this));
    }
}
