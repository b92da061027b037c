/*
 * Receives the result of the second avatar download, which runs after a refreshed user lookup.
 * Success redraws the cell. An HTTP error swaps in a fixed anonymous-user picture, redraws and
 * logs Explore_Anonymous. Any other failure logs Explore_NoImage. No further retry is made from
 * here.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.UserProfile;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.network.ResponseListener;

import java.util.HashMap;

class AvatarReloadCallback implements ResponseListener {

    final ExploreListPage owner;

    private final int row;
    private final int column;
    private final UserProfile item;

    /**
     * Unlike AvatarLoadCallback, row and column arrive in page order from reloadImage, so
     * refreshPanel(row, column) needs no swap.
     */
    AvatarReloadCallback(ExploreListPage owner, int row, int column, UserProfile item) {
        this.owner = owner;
        this.row = row;
        this.column = column;
        this.item = item;
    }

    @Override
    public void onFail(int httpCode, boolean httpError, String responseString) {
        HashMap extra = new HashMap();
        extra.put("name", owner.pageName);
        extra.put("type", "reloadImage:" + responseString);
        if (httpError) {
            item.attributes.profilePicture = "http://images.ak.instagram.com/profiles/anonymousUser.jpg";
            this.owner.adapter.refreshPanel(row, column);
            AnalyticsAgent.getInstance().logEvent("Explore_Anonymous", extra);
        }else {
            AnalyticsAgent.getInstance().logEvent("Explore_NoImage", extra);
        }
    }

    @Override
    public void onSuccess(Object user) {
        this.owner.adapter.refreshPanel(row, column);
    }
}
