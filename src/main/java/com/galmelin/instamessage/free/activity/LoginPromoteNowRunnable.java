/*
 * The login promote alert's "Promote Me" choice. It opens the promote page with
 * LoginPromoteDoneRunnable as the finish callback, so the follow prompt comes once that page
 * finishes. It then logs the choice in the shared map.
 */
package com.galmelin.instamessage.free.activity;

import com.tormerio.analytics.AnalyticsAgent;

import java.util.Map;

class LoginPromoteNowRunnable implements Runnable {
    final MainTabsController owner;
    private final Map map;
    LoginPromoteNowRunnable(MainTabsController o, Map m) {
        owner = o;
        map = m;
    }
    @Override
    public void run() {
        System.gc();
        owner.showPromoteMe(new LoginPromoteDoneRunnable(this));
        map.put("action", "Promote Me");
        AnalyticsAgent.getInstance().logEvent("PromoteMe_loginAlert_actionSelect", map);
    }
}
