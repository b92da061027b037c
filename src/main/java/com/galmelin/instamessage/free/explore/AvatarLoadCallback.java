/*
 * Receives the result of an avatar download started by ExploreListPage.loadImage. A success just
 * redraws the cell. An HTTP error starts a fresh user lookup handled by AvatarRetryCallback. Any
 * other failure is only reported to analytics.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.eltevia.network.NetworkRequest;
import com.eltevia.network.ResponseListener;

import java.util.HashMap;

class AvatarLoadCallback implements ResponseListener {

    final ExploreListPage owner;

    /**
     * loadImage passes its column into this slot and its row into column. So refreshPanel(column,
     * row) below lands on the page's (row, column). For example, a cell at row 2, column 3 is
     * stored here as row 3, column 2.
     */
    private final int row;
    private final UserProfile item;
    private final int column;
    private final HashMap extra;

    AvatarLoadCallback(ExploreListPage owner, int row, UserProfile item, int column, HashMap extra) {
        this.owner = owner;
        this.row = row;
        this.item = item;
        this.column = column;
        this.extra = extra;
    }

    @Override
    public void onFail(int httpCode, boolean httpError, String responseString) {
        if (httpError) {
            Logger.log("nearby", "request image " + row + " failed 403 -> " + item.attributes.uid + " " + item.attributes.username);
            ResponseListener callback = new AvatarRetryCallback(this, row, item, column, extra);
            NetworkRequest request = InstagramApi.getUser(item.attributes.uid, callback);
            if (request != null) {
                // column holds loadImage's row, so the lookup carries the same tag as the download
                // that failed.
                request.setTag(String.valueOf(column));
                owner.requestQueue.submit(request);
            }
        }else {
            // extra already holds the page name from loadImage; type records which step failed and
            // its response text.
            extra.put("type", "loadImage:" + responseString);
            AnalyticsAgent.getInstance().logEvent("Explore_NoImage", extra);
        }
    }

    @Override
    public void onSuccess(Object user) {
        Logger.log("nearby", "request image " + row + " success -> " + item.attributes.uid + " " + item.attributes.username);
        this.owner.adapter.refreshPanel(column, row);
    }
}
