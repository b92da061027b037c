/*
 * Last step of the banner cycle: when the slide-out animation ends, it hides the banner with GONE,
 * reaching the screen through the task and the callback that created it.
 */
package com.galmelin.instamessage.free.activity;

import android.view.View;

import com.eltevia.view.FinishListener;

class BannerSlideOutEndListener implements FinishListener {
    final BannerSlideOutTask owner;

    BannerSlideOutEndListener(BannerSlideOutTask owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished(boolean interrupted) {
        owner.owner.screen.bannerLayout.setVisibility(View.GONE);
    }
}
