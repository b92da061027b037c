/*
 * Runnable posted to the main thread; it calls showBanner with the stored delay, which sets how
 * long the banner stays up.
 */
package com.galmelin.instamessage.free.activity;

class DelayedBannerTask implements Runnable {
    final LoginScreen screen;
    private final int delayMs;

    DelayedBannerTask(LoginScreen screen, int delayMs) {
        this.screen = screen;
        this.delayMs = delayMs;
    }

    @Override
    public void run() {
        screen.showBanner(delayMs);
    }
}
