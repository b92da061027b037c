/*
 * Edits the profile's bio text on the shared text-editing screen, then stores the edited content
 * in the saved profile.
 */
package com.galmelin.instamessage.free.profile.body.edit;

import android.os.Bundle;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.tormerio.apps.framework.sub.FrameworkApplication;
import com.tormerio.push2.EventHub;

public class AboutActivity extends TextEditActivity {

	/**
	 * After the base clean-up, writes content into analytics.attributes.bio and saves that profile
	 * through AccountManager.
	 */
	@Override
	protected void clearOverlays() {
		super.clearOverlays();
		analytics.attributes.bio = content;
		AccountManager.saveProfile(analytics);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so they are already set during the base setup.
		key = "bio";
		fromFlurryName = "about";
		changedFlurryName = "ProfileInfo_Bio_Changed";
		super.onCreate(savedInstanceState);
        EventHub.getInstance().addObserver(FrameworkApplication.getInstance());
		editText.setHint(R.string.profile_about_hint);
	}

}
