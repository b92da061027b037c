/*
 * Listens for screen state events, whose body is a HashMap holding the broadcast Intent under
 * "intent". Screen on restarts the intro pager's auto scroll and screen off pauses it, while other
 * actions are only logged.
 */
package com.galmelin.instamessage.free.credits;

import android.content.Intent;

import com.tormerio.util.Logger;
import com.tormerio.util.Logger;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

class PACreditsScreenObserver implements Observer {

    final PACreditsIntroViewPager pager;

    PACreditsScreenObserver(PACreditsIntroViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void update(Observable arg0, Object data) {
        Intent intent = (Intent) ((HashMap) data).get("intent");
        Logger.log("action" + intent.getAction());
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Logger.log("ACTION_SCREEN_ON");
            this.pager.startAutoScroll();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Logger.log("ACTION_SCREEN_OFF");
            this.pager.pauseAutoScroll();
        }
    }
}
