/*
 * The follow prompt's "Follow" choice. It logs the selection with the shared map, then starts a
 * follow request for the prompted uid. FollowRequestListener reports the outcome as a toast.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.api.InstagramApi;
import com.tormerio.analytics.AnalyticsAgent;

import java.util.Map;

class FollowNowRunnable implements Runnable {
    final FollowPromptResultListener parent;
    private final Map map;
    private final String uid;
    FollowNowRunnable(FollowPromptResultListener p, Map m, String u) {
        parent = p;
        map = m;
        uid = u;
    }
    @Override
    public void run() {
        map.put("action", "Follow");
        AnalyticsAgent.getInstance().logEvent("FollowInstaMessage_ActionSelect", map);
        // Storing the request in the controller's followRequest lets destroy cancel it and keeps
        // showFollowAlert from starting another lookup.
        parent.owner.followRequest = InstagramApi.setRelationship(uid, "follow", new FollowRequestListener(this));
        parent.owner.followRequest.start();
    }
}
