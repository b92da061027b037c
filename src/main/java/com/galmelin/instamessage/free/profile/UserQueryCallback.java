/*
 * Handles the basic user query and sets privacy from its outcome. It finishes the page only once
 * profileQuery is null, so on another user's profile the attribute query still decides the result.
 * A JSON error is only printed and finishes nothing.
 */
package com.galmelin.instamessage.free.profile;

import com.eltevia.network.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

class UserQueryCallback implements ResponseListener {

    final ProfilePage page;

    UserQueryCallback(ProfilePage p) {
        page = p;
    }

    private void finishQuery() {
        if (page.profileQuery == null) {
            page.finishUserQuery(true);
        }
    }

    @Override
    public void onFail(int errorCode, boolean abort, String msg) {
        // Only error 400 is handled, setting privacy to 0; other failures do nothing here.
        if (errorCode == 400) {
            page.user.privacy = 0;
            finishQuery();
        }
    }

    @Override
    public void onSuccess(Object data) {
        try {
            JSONObject j = ((JSONObject) data).getJSONObject("data");
            page.user.parseUserObject(j);
            page.user.privacy = 1;
            finishQuery();
            page.updateTitleBar();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
