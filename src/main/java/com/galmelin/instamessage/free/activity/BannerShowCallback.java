/*
 * Runs when the banner slide-in animation ends and posts the slide-out to the login screen after
 * delayMs milliseconds, so delayMs is how long the banner stays visible.
 */
package com.galmelin.instamessage.free.activity;

import com.eltevia.view.FinishListener;

class BannerShowCallback implements FinishListener {
    final LoginScreen screen;
    private final int delayMs;

    BannerShowCallback(LoginScreen screen, int delayMs) {
        this.screen = screen;
        this.delayMs = delayMs;
    }

    @Override
    public void onFinished(boolean interrupted) {
        // The slide-out is scheduled whatever the value of interrupted, so a cut-short slide-in is
        // still followed by the slide-out.
        screen.postDelayed(new BannerSlideOutTask(this), delayMs);
    }
}
