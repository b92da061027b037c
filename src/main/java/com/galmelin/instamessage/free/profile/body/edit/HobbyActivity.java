/*
 * Edits the profile's hobby text on the shared text-editing screen, using its own key, event names
 * and hint.
 */
package com.galmelin.instamessage.free.profile.body.edit;

import android.os.Bundle;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.tormerio.apps.framework.sub.FrameworkApplication;
import com.tormerio.push2.EventHub;

public class HobbyActivity extends TextEditActivity {

	/**
	 * After the base clean-up, writes content into analytics.attributes.hobby, saves that profile
	 * and ends the "Create_Profile_Modify_Interests" event.
	 */
	@Override
	protected void clearOverlays() {
		super.clearOverlays();
		analytics.attributes.hobby = content;
		AccountManager.saveProfile(analytics);
		FlurryReporter.endEvent("Create_Profile_Modify_Interests");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Assigned before super.onCreate, so they are already set during the base setup.
		key = "hobby";
		fromFlurryName = "hobby";
		changedFlurryName = "ProfileInfo_Hobby_Changed";
		super.onCreate(savedInstanceState);
        EventHub.getInstance().addObserver(FrameworkApplication.getInstance());
		editText.setHint(R.string.profile_hobby_hint);
	}

}
