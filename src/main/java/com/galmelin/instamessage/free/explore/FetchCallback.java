/*
 * Parses the reply to an explore fetch into UserProfiles, drops invalid entries, scores the rest
 * with the owning fetcher and passes them to the listener sorted by score, highest first. Every
 * path ends by clearing the fetcher's fetchTask, which marks the request as finished.
 */
package com.galmelin.instamessage.free.explore;

import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.MediaCacheDatabase;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.eltevia.network.ResponseListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FetchCallback implements ResponseListener {
	private final ExploreFetchListener listener;
	final ExploreFetcher fetcher;

	FetchCallback(ExploreFetcher fetcher, ExploreFetchListener listener) {
		this.fetcher = fetcher;
		this.listener = listener;
	}
	
	/**
	 * Shared failure path: tells the listener, if there is one, and releases the fetcher's
	 * request.
	 */
	private void finish() {
		if (listener != null) {
            listener.onFailure();
		}
		fetcher.fetchTask = null;
	}

	@Override
	public void onFail(int errorCode, boolean validJsonResult, String errorMsg) {
		finish();
	}

	@Override
	public void onSuccess(Object responseObject) {
		// A reply that is not marked successful, or that lacks a "users" array, counts as a
		// failure.
		JSONObject response = (JSONObject)responseObject;
		if (!ApiRequest.isSuccessResponse(response)) {
			finish();
			return;
		}
		JSONArray usersJson = null;
		try {
			usersJson = response.getJSONArray("users");
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}

		String ig = AccountManager.getInstagramId();
		ArrayList<UserProfile> users = new ArrayList<>();
		for (int i = 0; i < usersJson.length(); i++) {
			JSONObject userJson = null;
			try {
				// An entry that is not a JSON object is skipped and does not fail the whole list.
				userJson = usersJson.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}

			UserProfile profile = new UserProfile();
			profile.isFriend = true;
			profile.parseFromJson(userJson);
			//filter invalid user
			if (!TextUtils.isEmpty(profile.attributes.uid) && !TextUtils.equals(ig, profile.attributes.uid)
                    && profile.privacy != 0) {
                // SHOW marks profiles that have media newer than the local cache holds.
                profile.displayState = MediaCacheDatabase.getInstance().hasNewMedia(profile) ? DisplayState.SHOW : DisplayState.NOTSHOW;
                fetcher.calculateScore(profile);
                users.add(profile);
            }
		}

        // show in descending order of score
        Collections.sort(users, new ScoreDescComparator());

		if (listener != null) {
			listener.onSuccess(users);
		}
		fetcher.fetchTask = null;
	}
}
