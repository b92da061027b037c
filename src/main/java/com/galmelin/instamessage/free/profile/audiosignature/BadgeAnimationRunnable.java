/*
 * Plays the premium badge's entrance. The icon is made visible and enlarged to 1.5 times its size,
 * and its margins are pulled back so that it grows around its centre. It then animates back to its
 * original size over 400 ms, and the finish is reported through BadgeAnimationCallback.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.eltevia.navigation.PanelActivity;
import com.eltevia.view.ViewAnimator;

class BadgeAnimationRunnable implements Runnable {

    final BadgeAnimationObserver owner;

    BadgeAnimationRunnable(BadgeAnimationObserver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.premiumIcon.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) owner.owner.premiumIcon.getLayoutParams();
        layoutParams.width = owner.owner.premiumIcon.getWidth() * 3 / 2;
        layoutParams.height = owner.owner.premiumIcon.getHeight() * 3 / 2;
        // For a 40 px icon, the width becomes 60 px and the left margin drops 10 px below the 8 dp
        // base. The centre stays at 8 dp + 20 px.
        layoutParams.leftMargin = PanelActivity.dpToPx(8.0F) - owner.owner.premiumIcon.getWidth() / 4;
        layoutParams.topMargin = PanelActivity.dpToPx(8.0F) - owner.owner.premiumIcon.getHeight() / 4;
        owner.owner.premiumIcon.setLayoutParams(layoutParams);
        ViewAnimator animator = new ViewAnimator(owner.owner.premiumIcon, 400L);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // getWidth and getHeight still return the pre-enlargement size here, because the new
        // layout params only take effect on the next layout pass. That is why the animation
        // shrinks the icon back to its original size.
        animator.setTargetWidth(owner.owner.premiumIcon.getWidth());
        animator.setTargetHeight(owner.owner.premiumIcon.getHeight());
        animator.setListener(new BadgeAnimationCallback(this));
        owner.owner.addViewHandler(animator);
    }
}
