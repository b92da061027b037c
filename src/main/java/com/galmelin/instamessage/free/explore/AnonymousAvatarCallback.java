/*
 * Handles the reply to a user lookup that is made when a grid cell has no profile picture URL yet.
 * On success it starts the avatar download. On an HTTP error it falls back to a placeholder
 * picture.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.UserProfile;
import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

class AnonymousAvatarCallback implements ResponseListener {

    final ExploreListPage owner;

    private final UserProfile item;
    private final int row;
    private final int column;

    AnonymousAvatarCallback(ExploreListPage owner, UserProfile item, int row, int column) {
        this.owner = owner;
        this.item = item;
        this.row = row;
        this.column = column;
    }

    @Override
    public void onFail(int httpCode, boolean httpError, String responseString) {
        // Only HTTP errors get the placeholder; any other failure leaves the cell untouched.
        if (httpError) {
            item.attributes.profilePicture = "http://images.ak.instagram.com/profiles/anonymousUser.jpg";
            // NOTDEAL is kept as it is; every other state becomes NOTSHOW.
            if (item.displayState != DisplayState.NOTDEAL) {
                item.displayState = DisplayState.NOTSHOW;
            }

            owner.adapter.refreshPanel(row, column);
        }
    }

    @Override
    public void onSuccess(Object user) {
        JSONObject obj = (JSONObject) user;

        try {
            obj = obj.getJSONObject("data");
            // Parsing fills in the picture URL that loadImage then downloads; an exception while
            // reading data or parsing ends here with no refresh and no load.
            item.parseUserObject(obj);
            item.privacy = 1;
            this.owner.loadImage(row, column);
        }catch (Exception e) {
        }
    }
}
