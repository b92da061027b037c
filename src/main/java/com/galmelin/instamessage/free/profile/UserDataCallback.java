/*
 * Handles the attribute query for another user's profile. Every path clears profileQuery first,
 * which lets a later user query result finish the page. Statuses 1005 and 200 count as success,
 * and 200 also parses the attributes and caches changed badge or audio data. Other statuses and
 * failures report failure.
 */
package com.galmelin.instamessage.free.profile;

import android.content.ContentValues;
import android.text.TextUtils;

import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

class UserDataCallback implements ResponseListener {

    final ProfilePage page;

    UserDataCallback(ProfilePage p) {
        page = p;
    }

	@Override
	public void onFail(int errorCode, boolean abort, String msg) {
		page.profileQuery = null;
		page.finishUserQuery(false);
	}

	@Override
	public void onSuccess(Object data) {
		page.profileQuery = null;
		JSONObject json = (JSONObject)data;
		int code = ApiRequest.getStatusCode(json);
		if(code == 1005){
			page.user.isFriend = false;
			page.finishUserQuery(true);
		} else if(code == 200){
			page.user.isFriend = true;
			// Premium flag, audio length and URL are saved before parsing so changes can be
			// detected. For example, an audio length going from 0.0 to 3.5 writes a row even when
			// premium is unchanged.
			boolean oldPremium = page.user.isPremium();
            float oldLength = page.user.audioLength;
            String oldAudio = page.user.audioSignatureUrl;
			page.user.parseFromJson(json);
			if(oldPremium != page.user.isPremium() || oldLength != page.user.audioLength
                    || !TextUtils.equals(oldAudio, page.user.audioSignatureUrl)){
				ContentValues value = new ContentValues();
				value.put("userID", page.user.attributes.uid);
                value.put("profileBadge", Integer.valueOf(page.user.profileBadge));
                value.put("audioLength", Float.valueOf(page.user.audioLength));
                value.put("audioURL", page.user.audioSignatureUrl);
				UserDatabase.getInstance().saveUserData(value);
			}
			page.finishUserQuery(true);
		} else {
			page.finishUserQuery(false);
		}
	}
}
