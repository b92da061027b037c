/*
 * Event bus observer that logs the foreground event and restarts auto scroll; startAutoScroll does
 * nothing once a manual swipe or the last page has disabled it.
 */
package com.galmelin.instamessage.free.credits;

import com.tormerio.util.Logger;

import java.util.Observable;
import java.util.Observer;

class PACreditsForegroundObserver implements Observer {

    final PACreditsIntroViewPager pager;

    PACreditsForegroundObserver(PACreditsIntroViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        Logger.log("HSIM_APP_ENTER_FOREGROUND");
        this.pager.startAutoScroll();
    }
}
