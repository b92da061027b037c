/*
 * Abstract screen for editing one profile text value: it shows a field prefilled from the
 * "content" intent extra, saves the edited text as a profile attribute through an API request, or
 * cancels, and logs analytics events at show, cancel, save and success. A subclass must set key
 * and fromFlurryName by the time onCreate runs its check, and changedFlurryName before a save
 * succeeds. The save button starts a request held in request. A success response runs
 * clearOverlays, which logs and finishes; a non-success response or a failure runs hideProgress,
 * which leaves the user on the page. cancelPendingRequest cancels any request still in flight.
 */
package com.galmelin.instamessage.free.profile.body.edit;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.LogoutAwareActivity;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.media.AppUtils;
import com.eltevia.events.MainApplication;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.CommonUtils;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

abstract public class TextEditActivity extends LogoutAwareActivity {
	protected EditText editText;
	View progressLayout;
	private View cancelButton;
	private View saveButton;
	protected ApiRequest request;
	protected String content = null;
	protected String key = null;
	protected String fromFlurryName = null;
	protected String changedFlurryName = null;
	protected UserProfile analytics = AccountManager.getProfile();

	/**
	 * Runs only after a successful save. It logs changedFlurryName with the saved text's length
	 * (for example "hello" gives "5") and the popularity tier of the current profile's followedBy
	 * count, then closes the screen. content holds the saved text because the save click
	 * overwrites it first.
	 */
	protected void clearOverlays() {
		request = null;
		CommonUtils.assertDebugIf(!TextUtils.isEmpty(changedFlurryName), "local variable changedFlurryName can not be empty.");
		Map<String, String> params = new HashMap<String, String>();
		String level = FlurryReporter.getPopularityTier(AccountManager.getProfile().followedBy);
		params.put("length", String.valueOf(content.length()));
		params.put("myType", level);
		FlurryReporter.logEvent(changedFlurryName, params);
		finish();
	}

	/**
	 * Shared by cancel, save, the logout event and cancelPendingRequest, so the keyboard closes on
	 * every way out of the screen.
	 */
	final void hideSoftInput() {
		AppUtils.hideKeyboard(this, editText);
	}

	/**
	 * Clearing request means a later cancelPendingRequest will not cancel a call that has already
	 * finished.
	 */
	protected void hideProgress() {
		request = null;
		progressLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textedit_activity);
		// getExtras() returns null when the launching intent has no extras, and this call would
		// then throw a NullPointerException.
		content = getIntent().getExtras().getString("content");

		progressLayout = findViewById(R.id.layout_wholepageprogressbar);
		editText = (EditText) findViewById(R.id.et_personal_data);
		cancelButton = findViewById(R.id.rl_title_cancel);
		saveButton = findViewById(R.id.rl_title_save);
		editText.setText(content);
		// The filter is set after setText, so it limits later edits to 256 characters but does not
		// cut a longer initial value.
		editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
		// Focusing the field first lets showSoftInput open the keyboard on it.
		editText.requestFocus();
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
		CommonUtils.assertDebugIf(!TextUtils.isEmpty(fromFlurryName), "local variable fromFlurryName can not be empty.");
		Map<String, String> params = new HashMap<String, String>();
		params.put("from", fromFlurryName);
		FlurryReporter.logEvent("ProfileInfo_EditPage_isShowed", params);


		// Cancel closes the screen without sending any request.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSoftInput();
				FlurryReporter.logEvent("ProfileInfo_EditPage_CancelButton_Clicked", new HashMap<String, String>());
				TextEditActivity.this.finish();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryReporter.logEvent("ProfileInfo_EditPage_SaveButton_Clicked", new HashMap<String, String>());
				// Reading the text here also updates content, which clearOverlays later measures.
				content = editText.getText().toString();
				// The text is URL-encoded before it is sent. request keeps the in-flight call so
				// cancelPendingRequest can cancel it.
				request = ApiRequests.setAttributeValue(key, URLEncoder.encode(content), new ResponseListener() {
					@Override
					public void onSuccess(Object response) {
						// Only a response that isSuccessResponse accepts closes the screen;
						// otherwise the spinner hides and the edited text stays in the field so
						// the user can retry.
						if (ApiRequest.isSuccessResponse((JSONObject) response)) {
							clearOverlays();
						} else {
							hideProgress();
						}
					}

					@Override
					public void onFail(int errorCode, boolean posible, String errorMessage) {
						hideProgress();
					}
				});
				request.start();
				// The spinner becomes visible after start() and stays until one of the callbacks
				// clears it.
				progressLayout.setVisibility(View.VISIBLE);
				editText.clearFocus();
				hideSoftInput();
			}
		});
		// A logout notice only hides the keyboard here; cancelling the request is left to
		// cancelPendingRequest.
		MainApplication.eventBus.register(this, "USER_WILL_LOGOUT", new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				hideSoftInput();
			}
		});
	}

	@Override
	protected void cancelPendingRequest() {
		hideSoftInput();
		if (request != null) {
			request.cancel();
			request = null;
		}
	}
}
