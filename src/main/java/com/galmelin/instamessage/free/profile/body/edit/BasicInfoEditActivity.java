/*
 * Runs the screen that edits gender and birthday in the user's profile and shows the stored city.
 * Edits made in the row dialogs go into pending fields on this activity, and ProfileDetailAdapter
 * reads those fields to draw the rows. SaveClickListener sends the changed fields in one update
 * request. SaveResponseListener then copies them into the profile, saves it, logs analytics events
 * and closes the screen. pendingRequest is set while that request runs, and cancel closes the
 * screen only when it is null.
 */
package com.galmelin.instamessage.free.profile.body.edit;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.LogoutAwareActivity;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.account.UserProfile;
import com.tormerio.apps.framework.sub.FrameworkApplication;
import com.tormerio.push2.EventHub;
import com.eltevia.navigation.PanelActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.eltevia.network.ResponseListener;
import java.util.HashMap;
import java.util.Map;
import com.galmelin.instamessage.free.api.ApiRequests;

public class BasicInfoEditActivity extends LogoutAwareActivity {

	/**
	 * One ContentValues per visible row, each holding only its row number.
	 */
	private List detailItems = null;

	private ListView detailList;

	private View cancelButton;

	private View saveButton;

    /**
     * Loaded when the activity is constructed, before onCreate reads it.
     */
    UserProfile currentUser;

	// save the temporal information since user may not really save it
	String gender = null;

	ProfileDetailAdapter adapter;

	/**
	 * Display text for the birthday and city rows; null or empty shows as not specified.
	 */
	String birthdayText = null;
	String locationText = null;

	View progressBar;

	/**
	 * Non-null only while a save request is in flight.
	 */
	ApiRequest pendingRequest;

	/**
	 * New birthday in seconds, as text: null means untouched and is not sent, and empty means
	 * cleared.
	 */
	String dobTimestamp = null;
	/**
	 * Values as loaded, compared on save to choose which analytics events to log.
	 */
	String originalDobTimestamp = null;
	String originalGender = null;
	/**
	 * Birth date parts used to open the picker; the month is zero-based, as in Date and
	 * DatePicker.
	 */
	int birthYear;
	int originalBirthYear;
	int birthMonth;
	int birthDay;

    public BasicInfoEditActivity() {
        currentUser = AccountManager.getProfile();
    }

	/**
	 * Builds size rows numbered 0 to size-1; for example, 3 gives the gender, birthday and city
	 * rows.
	 */
	private List createDetailItems(int size) {
		List items = new ArrayList();
		for (int i = 0; i < size; i++) {
			ContentValues item = new ContentValues();
			item.put("number", i);
			items.add(item);
		}
		return items;
	}

	/**
	 * Cancels the in-flight save request, if any, and forgets it.
	 */
	@Override
	protected void cancelPendingRequest() {
		if (pendingRequest != null) {
			pendingRequest.cancel();
			pendingRequest = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        EventHub.getInstance().addObserver(FrameworkApplication.getInstance());
		setContentView(R.layout.profile_basicinfo_edit_activity);

		detailList = (ListView) findViewById(R.id.lv_profile_basic);
		cancelButton = findViewById(R.id.rl_title_cancel);
		saveButton = findViewById(R.id.rl_title_save);
		progressBar = findViewById(R.id.layout_wholepageprogressbar);

		SharedPreferences sp = AccountManager.getProfilePreferences();
		// The working and original gender both start from the profile, so a non-null gender is
		// resent unchanged even when untouched.
		gender = originalGender = currentUser.attributes.gender;

		String locationJSON = sp.getString("city", "");

		birthdayText = AppUtils.formatTimestampDate(currentUser.attributes);
		originalDobTimestamp = currentUser.attributes.dob;

		// The city row appears only when a city is stored, and the list height is 60 dp per row,
		// for example 180 dp for three rows.
		if (sp.contains("city")) {
			detailItems = createDetailItems(3);
			ViewGroup.LayoutParams lp = detailList.getLayoutParams();
			lp.height = PanelActivity.dpToPx(60.0F) * 3;
			detailList.setLayoutParams(lp);
		} else {
			detailItems = createDetailItems(2);
			ViewGroup.LayoutParams lp = detailList.getLayoutParams();
			lp.height = PanelActivity.dpToPx(60.0F) * 2;
			detailList.setLayoutParams(lp);
		}
		Date dob;
		// The stored dob is in seconds, so it is multiplied by 1000; with no birthday, the picker
		// starts at the server time.
		if (!TextUtils.isEmpty(originalDobTimestamp)) {
			dob = new Date(Long.valueOf(originalDobTimestamp) * 1000);
		} else {
			dob = new Date(AccountManager.getServerTime());
		}
		// Date.getYear counts from 1900 and getMonth is zero-based, which matches the picker.
		birthYear = dob.getYear() + 1900;
		originalBirthYear = birthYear;
		birthMonth = dob.getMonth();
		birthDay = dob.getDate();

		// An empty or malformed city entry throws JSONException, which is logged and leaves
		// locationText null. When State equals City, SubLocality comes first: State "A" and City
		// "A" give "SubLocality, A, Country".
		try {
			JSONObject location = new JSONObject(locationJSON);
			if (location.getString("State").equals(location.getString("City"))) {
				locationText = location.getString("SubLocality") + ", " + location.getString("State") + ", "
						+ location.getString("Country");
			} else {
				locationText = location.getString("City") + ", " + location.getString("State") + ", "
						+ location.getString("Country");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		adapter = new ProfileDetailAdapter(this, this, detailItems);
		detailList.setAdapter(adapter);

		detailList.setOnItemClickListener(new BasicInfoItemClickListener(this));

		cancelButton.setOnClickListener(new CancelClickListener(this));

		saveButton.setOnClickListener(new SaveClickListener(this));
	}

	/**
	 * Handles the update reply through the click listener's activity reference.
	 */
	static class SaveResponseListener implements ResponseListener {
		final SaveClickListener clickListener;

		SaveResponseListener(SaveClickListener listener) {
			clickListener = listener;

		}

		/**
		 * Clears pendingRequest so cancel works again and hides the progress bar, leaving the
		 * screen open for another try.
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
			// A reply that arrives but is not a success is handled like a failure.
			if (!ApiRequest.isSuccessResponse(json))
				hideProgress();
			else {
				// Gender is always copied, even when unchanged; dob is copied only when it was
				// picked or cleared.
				clickListener.activity.currentUser.attributes.gender = clickListener.activity.gender;
				long timestamp;
				if (clickListener.activity.dobTimestamp != null) {
					if (!TextUtils.isEmpty(clickListener.activity.dobTimestamp)) {
						// A timestamp with a fraction is cut to whole seconds, so "631152000.7"
						// becomes "631152000", and that trimmed text is what gets stored.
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
					clickListener.activity.currentUser.attributes.dob = clickListener.activity.dobTimestamp;
				}
				AccountManager.saveProfile(clickListener.activity.currentUser);
				// A birthday counts as newly available when none was loaded and a non-empty one is
				// set now.
				if (TextUtils.isEmpty(clickListener.activity.originalDobTimestamp)
						&& !TextUtils.isEmpty(clickListener.activity.dobTimestamp)) {
					Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("myType", FlurryReporter.getPopularityTier(AccountManager.getProfile().followedBy));
					flurryParams.put("birthdate", String.valueOf(clickListener.activity.birthYear));
					FlurryReporter.logEvent("ProfileInfo_Birthdate_isAvailable",
								flurryParams);
				}
				// A changed birthday logs the year difference; for example, 1990 to 1992 gives 2.
				if (!TextUtils.isEmpty(clickListener.activity.originalDobTimestamp)
						&& !TextUtils.isEmpty(clickListener.activity.dobTimestamp)
						&& !(clickListener.activity.originalDobTimestamp
								.equals(clickListener.activity.dobTimestamp))) {
					Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("birthdateDif", String.valueOf(clickListener.activity.birthYear - clickListener.activity.originalBirthYear));
					FlurryReporter.logEvent("ProfileInfo_Birthdate_Changed",
							flurryParams);
				}
				// Gender events follow the same rules as the birthday ones, and clearing either
				// field logs nothing.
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

	static class SaveClickListener implements View.OnClickListener {
		final BasicInfoEditActivity activity;

		SaveClickListener(BasicInfoEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View arg0) {
			// Only non-null fields are sent; if neither is set, the tap does nothing and the
			// screen stays open.
			HashMap map = new HashMap();
			if (activity.gender != null) {
				map.put("gender", activity.gender);
			}
			if (activity.dobTimestamp != null) {
				map.put("dob", activity.dobTimestamp);
			}
			if (!map.isEmpty()) {
				activity.pendingRequest = ApiRequests.updateAttributes(map,
						new SaveResponseListener(this));
				activity.pendingRequest.start();
				// The progress bar stays visible until SaveResponseListener hides it or the screen
				// closes.
				activity.progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	static class CancelClickListener implements View.OnClickListener {
		final BasicInfoEditActivity activity;

		CancelClickListener(BasicInfoEditActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View arg0) {
			// While a save is in flight, the cancel tap is ignored.
			if (activity.pendingRequest == null)
				activity.finish();
		}
	}
}
