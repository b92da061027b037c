/*
 * Finish listener for the body slide animation. When the slide ends, whether interrupted or not,
 * it reports MOVE_BODY as the next finished animation step.
 */
package com.galmelin.instamessage.free.profile;

import com.eltevia.view.FinishListener;

class AnimationCallback implements FinishListener {

    final AnimationObserver owner;

    AnimationCallback(AnimationObserver who) {
        owner = who;
    }

	@Override
	public void onFinished(boolean interrupted) {
		owner.page.sendEvent("PROFILE_EVENT_ANIMATION_DID_FINISH", AnimationStep.MOVE_BODY);
		
	}

}
