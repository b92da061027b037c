/*
 * Profile cell for the gender attribute, shown as a localized male or female string. openEditor
 * offers a two-item dialog, and the choice goes to the server behind a progress panel that cannot
 * be dismissed. The choice is written to the local profile and saved only when the request
 * succeeds.
 */
package com.galmelin.instamessage.free.profile.body.section;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.profile.CreateProfilePage;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.eltevia.navigation.DismissState;
import com.eltevia.navigation.Panel;
import com.eltevia.network.ResponseListener;

public class GenderField extends TextCellField {

	public GenderField(Context c, ProfileType viewerType) {
		super(c, viewerType, c.getString(R.string.profile_data_gender), c.getString(R.string.profile_data_not_specified));
	}

	protected String readValue(UserProfile userProfile) {
		// Starts from the app-wide default gender and uses the stored attribute only when it is
		// non-empty. Only "f" maps to female, so any other value shows as male.
		String gender = CreateProfilePage.getDefaultGender();
		if (!TextUtils.isEmpty(userProfile.attributes.gender))
			gender = userProfile.attributes.gender;
		return TextUtils.equals(gender, "f") ? getContext().getString(R.string.profile_data_female) : getContext().getString(R.string.profile_data_male);
	}
	
	protected void openEditor() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	final String man = getContext().getResources().getString(R.string.profile_data_male);
		final String woman = getContext().getResources().getString(R.string.profile_data_female); 
		// The item order fixes the codes below: index 0 sends "m" and index 1 sends "f".
		final CharSequence[] items = {man, woman};
    	builder.setTitle(R.string.profile_data_gender_title)
    	       .setItems(items, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String gender;
				switch (which) {
				case 0:
					gender = "m";
					break;
				case 1:
					gender = "f";
					break;
				// Any other index returns without sending a request.
				default:
					return;
				}
				final Panel panel = new Panel(getContext(), R.layout.transparent_progress);
				panel.setDismissState(DismissState.DISABLED);
				presentNoAnim(panel);
		        ApiRequests.setAttributeValue("gender", gender, new ResponseListener(){
					@Override
					public void onSuccess(Object responseObj) {
						AccountManager.getProfile().attributes.gender = gender;
						FlurryReporter.endEvent("Create_Profile_Modify_Gender");
						AccountManager.saveProfile(AccountManager.getProfile());
						panel.dismiss();
					}

					@Override
					public void onFail(int errCode, boolean result, String message) {
						// On failure the choice is dropped and the stored gender is unchanged.
						panel.dismiss();
					}
		        }).start();
			}
    	});
    	AlertDialog genderDialog = builder.create();
    	// Tapping outside the dialog closes it without sending a request.
    	genderDialog.setCanceledOnTouchOutside(true);
    	genderDialog.show();
    	
	}
}
