package com.galmelin.instamessage.free.credits;

import com.galmelin.instamessage.free.media.AppLogger;

import java.util.Observable;
import java.util.Observer;

class PACreditsBackgroundObserver implements Observer {

    final PACreditsIntroViewPager pager;

    PACreditsBackgroundObserver(PACreditsIntroViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        AppLogger.log("HSIM_APP_ENTER_BACKGROUND");
        // Pauses without disabling, so returning to the foreground can resume.
        this.pager.pauseAutoScroll();
    }
}
