package com.galmelin.instamessage.free.chat;

import android.content.ContentValues;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.eltevia.network.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a fetched profile of the chat partner: it is cached in the user database, then the title
 * and avatar are refreshed.
 */
class ChatPage$12 implements ResponseListener {
    final ChatPage self;

    private final UserProfile user;

    ChatPage$12(final ChatPage chatPage, final UserProfile user) {
        this.user = user;
        this.self = chatPage;
    }

    @Override
    public void onFail(final int errorCode, final boolean canRetry, final String errorMessage) {
    }

    public void onSuccess(final Object o) {
        try {
            // The profile is read from "data". A missing key throws JSONException, and the rest of
            // the update is skipped.
            final JSONObject jsonObject = ((JSONObject) o).getJSONObject("data");
            this.user.parseUserObject(jsonObject);
            final ContentValues contentValues = new ContentValues();
            contentValues.put("userID", this.user.attributes.userId);
            contentValues.put("username", this.user.attributes.username);
            contentValues.put("fullname", this.user.attributes.fullname);
            contentValues.put("profileURL", this.user.attributes.profileUrl);
            UserDatabase.getInstance().saveUserData(contentValues);
            this.self.chatData.attributes.username = this.user.attributes.username;
            this.self.chatData.attributes.fullname = this.user.attributes.fullname;
            // The title shows the username, not the full name.
            this.self.findHolder().setTitle(this.self.chatData.attributes.username);
            // The avatar is reloaded only when the URL differs; TextUtils.equals treats two nulls
            // as equal.
            if (!TextUtils.equals(this.self.chatData.attributes.profileUrl, this.user.attributes.profileUrl)) {
                this.self.chatData.attributes.profileUrl = this.user.attributes.profileUrl;
                this.self.setAvatarImage(false);
            }
        } catch (JSONException ex) {
        }
    }
}
