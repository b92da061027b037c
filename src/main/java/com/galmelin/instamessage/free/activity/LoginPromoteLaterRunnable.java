/*
 * The login promote alert's "Later" choice. It moves on to the follow prompt and clears the
 * new-template alert flag. It then logs the choice in the map shared with LoginPromoteNowRunnable.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.promote.PromoteTemplateManager;
import com.tormerio.analytics.AnalyticsAgent;

import java.util.Map;

class LoginPromoteLaterRunnable implements Runnable {
    final MainTabsController owner;
    private final Map map;

    LoginPromoteLaterRunnable(MainTabsController o, Map m) {
        owner = o;
        map = m;
    }

    @Override
    public void run() {
        owner.showFollowAlert();
        PromoteTemplateManager.setAlertNewTemplate(false);
        map.put("action", "Later");
        AnalyticsAgent.getInstance().logEvent("PromoteMe_loginAlert_actionSelect", map);
    }
}
