/*
 * Reacts to finished animation steps on the profile page's bus. MOVE_PHOTO starts a 450 ms slide
 * of the body, SHOW_BADGE forwards to LAST, and LAST re-enables the page. MOVE_BODY has no branch
 * and is ignored.
 */
package com.galmelin.instamessage.free.profile;

import android.view.animation.AccelerateDecelerateInterpolator;

import com.eltevia.view.Gravity;
import com.eltevia.view.OffsetType;
import com.eltevia.view.ViewAnimator;

import java.util.Observable;
import java.util.Observer;

class AnimationObserver implements Observer {

    final ProfilePage page;

    AnimationObserver(ProfilePage p) {
        page = p;
    }

	@Override
	public void update(Observable observable, Object data) {
		AnimationStep step = (AnimationStep)data;
		if(step == AnimationStep.MOVE_PHOTO){
			page.updateTitleBar();
			ViewAnimator va = new ViewAnimator(page.bodySection.getRootView(), 450L);
			va.setInterpolator(new AccelerateDecelerateInterpolator());
			// The slide distance is the header offset, applied relative to the body's current
			// position rather than as an absolute target.
			va.setOffsetY(page.headerSection.getHeaderOffset(), Gravity.ORIGIN, OffsetType.RELATIVE);
			va.setListener(new AnimationCallback(this));
			page.bodySection.addViewHandler(va);
		} else if (step == AnimationStep.SHOW_BADGE) {
			page.sendEvent("PROFILE_EVENT_ANIMATION_DID_FINISH", AnimationStep.LAST);
		} else if (step == AnimationStep.LAST) {
			page.setEnabled(true);
			page.updateTitleBar();
		}
	}
}
