/*
 * First stage of the switch to premium. Over 400 ms it grows the profile photo by 90/75, the
 * premium-to-normal size ratio in layoutPhoto, and moves its centre to getPhotoCenter. The chain
 * continues through PremiumTransitionCallback and PremiumTransitionRunnable.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.graphics.Point;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.eltevia.view.Gravity;
import com.eltevia.view.OffsetType;
import com.eltevia.view.ViewAnimator;

import java.util.Observable;
import java.util.Observer;

class PremiumTransitionObserver implements Observer {

    final ProfileHeader owner;

    PremiumTransitionObserver(ProfileHeader owner) {
        this.owner = owner;
    }

    @Override
    public void update(Observable observable, Object data) {
        final Point size = owner.getPhotoCenter();
        ViewAnimator photoAnimator = new ViewAnimator(owner.photoView, 400L);
        photoAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        photoAnimator.setOffsetX(size.x, Gravity.CENTER, OffsetType.ABSOLUTE);
        photoAnimator.setOffsetY(size.y, Gravity.CENTER, OffsetType.ABSOLUTE);
        // For example, a 150 px normal photo animates to 180 px.
        photoAnimator.setTargetWidth(owner.photoView.getWidth() * 90 / 75);
        photoAnimator.setTargetHeight(owner.photoView.getHeight() * 90 / 75);
        photoAnimator.setListener(new PremiumTransitionCallback(this));
        owner.addViewHandler(photoAnimator);
    }
}
