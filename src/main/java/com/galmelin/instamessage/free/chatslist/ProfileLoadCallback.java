/*
 * Completes a profile fetch started by ChatsTab.loadProfile. It parses the response's data object
 * into the profile and stores its id, username, name and picture URL in UserDatabase. It then
 * redraws the list and passes the picture URL to addMessage.
 */
package com.galmelin.instamessage.free.chatslist;

import android.content.ContentValues;

import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.eltevia.network.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

class ProfileLoadCallback implements ResponseListener {
    final ChatsTab chatsTab;
    private final UserProfile profile;

    ProfileLoadCallback(ChatsTab chatsTab, UserProfile profile) {
        this.chatsTab = chatsTab;
        this.profile = profile;
    }

    @Override
    public void onFail(int code, boolean canceled, String message) {
    }

    @Override
    public void onSuccess(Object response) {
        try {
            // The response must be a JSONObject holding a data object; a missing key throws
            // JSONException, and every later step, including the save and redraw, is skipped.
            JSONObject userJson = ((JSONObject) response).getJSONObject("data");
            this.profile.parseUserObject(userJson);
            ContentValues values = new ContentValues();
            values.put("userID", this.profile.attributes.uid);
            values.put("username", this.profile.attributes.username);
            // The fullname column is filled from attributes.firstName.
            values.put("fullname", this.profile.attributes.firstName);
            values.put("profileURL", this.profile.attributes.profilePicture);
            UserDatabase.getInstance().saveUserData(values);
            // The profile is the list item itself, updated in place, so notifying the adapter is
            // enough to redraw its row.
            this.chatsTab.adapter.notifyDataSetChanged();
            this.chatsTab.addMessage(this.profile.attributes.profilePicture);
        } catch (JSONException e) {
        }

    }
}
