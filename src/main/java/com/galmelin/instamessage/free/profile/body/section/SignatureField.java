/*
 * Profile cell for the signature attribute. When the owner taps its title, it opens
 * SignatureActivity with the current signature in the "content" extra.
 */
package com.galmelin.instamessage.free.profile.body.section;

import android.content.Context;
import android.os.Bundle;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.galmelin.instamessage.free.profile.body.edit.SignatureActivity;

public class SignatureField extends TextCellField {

	public SignatureField(Context c, ProfileType viewerType) {
		super(c, viewerType, c.getString(R.string.profile_signature), c.getString(R.string.profile_signature_hint));
	}

	protected String readValue(UserProfile userProfile) {
		// Returned as stored. A null or empty value leaves the text empty, so the hint set by the
		// constructor shows instead.
		return userProfile.attributes.sign;
	}
	
	protected void openEditor() {
		Bundle bundle = new Bundle();
		bundle.putString("content", readValue(AccountManager.getProfile()));
		getHost().launchActivityWithExtras(SignatureActivity.class, bundle);
	}
}
