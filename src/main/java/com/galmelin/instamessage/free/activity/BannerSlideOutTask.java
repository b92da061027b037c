/*
 * Delayed task that slides the login banner back out: it moves the banner 43 dp down over 300 ms
 * and hides it when the animation finishes.
 */
package com.galmelin.instamessage.free.activity;

import com.eltevia.navigation.PanelActivity;
import com.eltevia.view.Gravity;
import com.eltevia.view.OffsetType;
import com.eltevia.view.ViewAnimator;

class BannerSlideOutTask implements Runnable {
    final BannerShowCallback owner;

    BannerSlideOutTask(BannerShowCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ViewAnimator animator = new ViewAnimator(owner.screen.bannerLayout, 300L);
        // The relative +43 dp offset undoes the -43 dp that showBanner applied, so the banner
        // returns to its starting position.
        animator.setOffsetY(PanelActivity.dpToPx(43.0F), Gravity.ORIGIN, OffsetType.RELATIVE);
        animator.setListener(new BannerSlideOutEndListener(this));
        owner.screen.addViewHandler(animator);
    }
}
