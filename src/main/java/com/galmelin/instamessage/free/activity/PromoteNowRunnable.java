/*
 * The new-design prompt's "Promote Me" choice. If a promote page is already presented, it receives
 * the new template names. Otherwise ACTIVITY_RESTORE is posted and a fresh page opens with no
 * finish callback. The choice is logged in both cases.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.promote.PromoteMePage;
import com.eltevia.events.MainApplication;

import java.util.HashMap;
import java.util.Map;

class PromoteNowRunnable implements Runnable {
    final PromoteAlertRunnable parent;
    private final String[] names;

    PromoteNowRunnable(PromoteAlertRunnable p, String[] n) {
        parent = p;
        names = n;
    }
    @Override
    public void run() {
        if (parent.owner.getPresentedPanel() instanceof PromoteMePage) {
            ((PromoteMePage) parent.owner.getPresentedPanel()).updateTemplateNames(names);
        } else {
            MainApplication.eventBus.post("ACTIVITY_RESTORE");
            parent.owner.showPromoteMe(null);
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("action", "Promote Me");
        FlurryReporter.logEvent("PromoteMe_newDesignAlert_actionSelect", map);
    }
}
