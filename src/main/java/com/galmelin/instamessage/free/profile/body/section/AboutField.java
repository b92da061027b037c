/*
 * Profile cell that shows the user's display bio. When the owner taps its title, it opens
 * AboutActivity with the current bio and reports an analytics event.
 */
package com.galmelin.instamessage.free.profile.body.section;

import android.content.Context;
import android.os.Bundle;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.galmelin.instamessage.free.profile.body.edit.AboutActivity;

public class AboutField extends TextCellField {

	public AboutField(Context c, ProfileType viewerType) {
		super(c, viewerType, c.getString(R.string.profile_about), c.getString(R.string.profile_about_hint));
	}

	protected String readValue(UserProfile userProfile) {
		return userProfile.getDisplayBio();
	}
	
	protected void openEditor() {
		Bundle bundle = new Bundle();
		// Reads from the stored account profile rather than from the profile delivered by the
		// query event, so the editor always starts from the signed-in account's bio.
		bundle.putString("content", readValue(AccountManager.getProfile()));
		getHost().launchActivityWithExtras(AboutActivity.class, bundle);
		FlurryReporter.endEvent("Create_Profile_Modify_AboutMe");
	}
}
