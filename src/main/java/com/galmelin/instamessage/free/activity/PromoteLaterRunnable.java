/*
 * The new-design prompt's "Later" choice. It only logs the choice with a map of its own;
 * showPromoteAlert has already cleared the new-template flag.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.account.FlurryReporter;

import java.util.HashMap;
import java.util.Map;

class PromoteLaterRunnable implements Runnable {
    final PromoteAlertRunnable parent;
    PromoteLaterRunnable(PromoteAlertRunnable p) {
        parent = p;
    }
    @Override
    public void run() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "Later");
        FlurryReporter.logEvent("PromoteMe_newDesignAlert_actionSelect", map);
    }
}
