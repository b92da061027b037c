/*
 * The follow prompt's "Later" choice. It writes the action into the map it shares with
 * FollowNowRunnable and logs the selection; it sends no request.
 */
package com.galmelin.instamessage.free.activity;

import com.tormerio.analytics.AnalyticsAgent;

import java.util.Map;

class FollowLaterRunnable implements Runnable {
    final FollowPromptResultListener parent;
    private final Map map;

    FollowLaterRunnable(FollowPromptResultListener p, Map m) {
        parent = p;
        map = m;
    }

    @Override
    public void run() {
        map.put("action", "Later");
        AnalyticsAgent.getInstance().logEvent("FollowInstaMessage_ActionSelect", map);
    }
}
