/*
 * Handles the user lookup that follows an avatar download failing with an HTTP error. On success
 * it re-parses the profile and has the page download the picture again through reloadImage. On an
 * HTTP error it falls back to a fixed anonymous-user picture and marks the entry NOTSHOW unless it
 * is NOTDEAL. Other failures only reach analytics. It reaches the page through owner.owner, its
 * AvatarLoadCallback's page.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.UserProfile;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.eltevia.network.ResponseListener;

import java.util.HashMap;

import org.json.JSONObject;

class AvatarRetryCallback implements ResponseListener {

    final AvatarLoadCallback owner;

    /**
     * row and column carry AvatarLoadCallback's fields unchanged, so row is the page's column and
     * column is its row. The calls below pass (column, row) to restore page order.
     */
    private final int row;
    private final UserProfile item;
    private final int column;
    private final HashMap extra;

    AvatarRetryCallback(AvatarLoadCallback owner, int row, UserProfile item, int column, HashMap extra) {
        this.owner = owner;
        this.row = row;
        this.item = item;
        this.column = column;
        this.extra = extra;
    }

    @Override
    public void onFail(int httpCode, boolean httpError, String responseString) {
        // This is set before the branch, so both analytics events carry the lookup's response
        // text. It reuses the extra map that loadImage created, with the page name already in it.
        extra.put("type", "getUserInfo:" + responseString);
        if (httpError) {
            Logger.log("nearby", "request image " + row + "  403#failed 400 -> " + item.attributes.uid + " " + item.attributes.username + " (use anonymous pricture)");
            item.attributes.profilePicture = "http://images.ak.instagram.com/profiles/anonymousUser.jpg";
            if (item.displayState != DisplayState.NOTDEAL) {
                item.displayState = DisplayState.NOTSHOW;
            }

            this.owner.owner.adapter.refreshPanel(column, row);
            AnalyticsAgent.getInstance().logEvent("Explore_Anonymous", extra);
        }else {
            AnalyticsAgent.getInstance().logEvent("Explore_NoImage", extra);
        }

    }

    @Override
    public void onSuccess(Object user) {
        JSONObject obj = (JSONObject) user;

        try {
            Logger.log("nearby", "request image " + row + "  403#success -> " + item.attributes.uid + " " + item.attributes.username);
            obj = obj.getJSONObject("data");
            item.parseUserObject(obj);
            this.owner.owner.reloadImage(column, row);
        }catch (Exception e) {
            // A missing data object or a parse error ends here rather than in onFail. It is logged
            // as Explore_NoImage with the exception text in place of a response.
            extra.put("type", "getUserInfo:" + e.toString());
            AnalyticsAgent.getInstance().logEvent("Explore_NoImage", extra);
        }
    }
}
