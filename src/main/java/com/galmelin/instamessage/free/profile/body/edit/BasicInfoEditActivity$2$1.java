package com.galmelin.instamessage.free.profile.body.edit;

import android.text.TextUtils;
import android.view.View;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.eltevia.network.ResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles the save reply. A failure only hides the progress bar so the user can retry. Success
 * copies the edits into the profile, persists it, logs analytics and closes the screen.
 */
class BasicInfoEditActivity$2$1 implements ResponseListener {
	final BasicInfoEditActivity$2 clickListener;

	BasicInfoEditActivity$2$1(BasicInfoEditActivity$2 listener) {
		clickListener = listener;

	}

	/**
	 * Clearing pendingRequest lets Cancel close the screen again.
	 */
	private void hideProgress() {
		clickListener.activity.pendingRequest = null;
		clickListener.activity.progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onFail(int errorCode, boolean isTimeout, String errorMsg) {
		hideProgress();
	}

	@Override
	public void onSuccess(Object response) {
		JSONObject json = (org.json.JSONObject) response;
		if (!ApiRequest.isSuccessResponse(json))
			hideProgress();
		else {
			// Gender is copied even when unchanged, since it starts as the stored value.
			clickListener.activity.currentUser.attributes.gender = clickListener.activity.gender;
			long timestamp;
			if (clickListener.activity.dobTimestamp != null) {
				if (!TextUtils.isEmpty(clickListener.activity.dobTimestamp)) {
					// A timestamp with a fraction, such as "946684800.5", is cut to "946684800"
					// before storing. The cast to int bounds it to the int range of seconds.
					if (clickListener.activity.dobTimestamp.contains(".")) {
						double db_dobTimestamp = Double
								.parseDouble(clickListener.activity.dobTimestamp);
						int int_dobTimestamp = (int) db_dobTimestamp;
						clickListener.activity.dobTimestamp = String
								.valueOf(int_dobTimestamp);
						timestamp = Long
								.parseLong(clickListener.activity.dobTimestamp) * 1000l;
					} else {
						timestamp = Long
								.parseLong(clickListener.activity.dobTimestamp) * 1000l;
					}

				}
				// An empty dobTimestamp from clearing is stored as is, which empties the profile
				// birthday.
				clickListener.activity.currentUser.attributes.dob = clickListener.activity.dobTimestamp;
			}
			AccountManager.saveProfile(clickListener.activity.currentUser);
			// "isAvailable" events fire only when a value goes from empty to set. "Changed" events
			// fire only when old and new are both non-empty and differ. Clearing a value logs
			// neither.
			if (TextUtils.isEmpty(clickListener.activity.originalDobTimestamp)
					&& !TextUtils.isEmpty(clickListener.activity.dobTimestamp)) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("myType", FlurryReporter.getPopularityTier(AccountManager.getProfile().followedBy));
				flurryParams.put("birthdate", String.valueOf(clickListener.activity.birthYear));
				FlurryReporter.logEvent("ProfileInfo_Birthdate_isAvailable",
							flurryParams);
			}
			if (!TextUtils.isEmpty(clickListener.activity.originalDobTimestamp)
					&& !TextUtils.isEmpty(clickListener.activity.dobTimestamp)
					&& !(clickListener.activity.originalDobTimestamp
							.equals(clickListener.activity.dobTimestamp))) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				// Logged as a difference in years, so a change from 1990 to 1988 logs "-2".
				flurryParams.put("birthdateDif", String.valueOf(clickListener.activity.birthYear - clickListener.activity.originalBirthYear));
				FlurryReporter.logEvent("ProfileInfo_Birthdate_Changed",
						flurryParams);
			}
			if (TextUtils.isEmpty(clickListener.activity.originalGender)
					&& !TextUtils.isEmpty(clickListener.activity.gender)) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("gender", clickListener.activity.gender);
				flurryParams.put("myType", FlurryReporter.getPopularityTier(AccountManager.getProfile().followedBy));
				FlurryReporter.logEvent("ProfileInfo_Gender_isAvailable",
							flurryParams);
			}
			if (!TextUtils.isEmpty(clickListener.activity.originalGender)
					&& !TextUtils.isEmpty(clickListener.activity.gender)
					&& !(clickListener.activity.originalGender
							.equals(clickListener.activity.gender))) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("gender", clickListener.activity.gender);
				flurryParams.put("myType", FlurryReporter.getPopularityTier(AccountManager.getProfile().followedBy));
				FlurryReporter.logEvent("ProfileInfo_Gender_Changed",
						flurryParams);
			}
			clickListener.activity.pendingRequest = null;
			clickListener.activity.finish();
		}
	}
}
