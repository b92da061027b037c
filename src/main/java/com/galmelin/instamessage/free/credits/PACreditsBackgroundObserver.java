/*
 * Event bus observer that logs the app entering the background and pauses the pager's auto scroll;
 * pausing keeps scrolling enabled, so a later foreground event can restart it.
 */
package com.galmelin.instamessage.free.credits;

import com.tormerio.util.Logger;

import java.util.Observable;
import java.util.Observer;

class PACreditsBackgroundObserver implements Observer {

    final PACreditsIntroViewPager pager;

    PACreditsBackgroundObserver(PACreditsIntroViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        Logger.log("HSIM_APP_ENTER_BACKGROUND");
        this.pager.pauseAutoScroll();
    }
}
