/*
 * Profile cell for the birthday attribute, which is stored as a string of seconds since the epoch.
 * openEditor seeds a date picker from that value. When a date is set or cleared, the new value
 * goes to the server behind a progress panel that cannot be dismissed, and the local profile is
 * updated and saved only on success.
 */
package com.galmelin.instamessage.free.profile.body.section;

import android.content.Context;
import android.text.TextUtils;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.galmelin.instamessage.free.profile.body.edit.BirthdayPicker;
import com.galmelin.instamessage.free.profile.body.edit.DatePickCallback;
import com.eltevia.navigation.DismissState;
import com.eltevia.navigation.Panel;
import com.eltevia.network.ResponseListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BirthdayField extends TextCellField {

	public BirthdayField(Context c, ProfileType viewerType) {
		super(c, viewerType, c.getString(R.string.profile_data_birthday), c.getString(R.string.profile_data_not_specified));
	}

	protected String readValue(UserProfile userProfile) {
		return AppUtils.formatTimestampDate(userProfile.attributes);
	}
	
	@SuppressWarnings("deprecation")
	protected void openEditor() {
		Date birthdayDate;
		// An empty dob falls back to the server time, which is passed straight to Date and so is
		// taken as milliseconds. A stored dob is in seconds, hence the multiplication by 1000.
		if (TextUtils.isEmpty(AccountManager.getProfile().attributes.dob))
			birthdayDate = new Date(AccountManager.getServerTime());
		else
			birthdayDate = new Date(Long.valueOf(AccountManager.getProfile().attributes.dob)*1000);
		
		// Date.getYear counts from 1900 and getMonth from zero, so the picker receives a
		// four-digit year and a zero-based month, both read in the default time zone.
		int dateInt = birthdayDate.getYear() + 1900;
		int monthInt = birthdayDate.getMonth();
		int dayInt = birthdayDate.getDate();
		BirthdayPicker dp = new BirthdayPicker(getContext());
		dp.showDatePicker(dateInt, monthInt, dayInt, new DatePickCallback() {

			private void saveBirthday(final String dob) {
				// The progress panel cannot be dismissed by the user, so the only way it closes is
				// through one of the two callbacks below.
				final Panel panel = new Panel(getContext(), R.layout.transparent_progress);
				panel.setDismissState(DismissState.DISABLED);
				presentNoAnim(panel);
		        ApiRequests.setAttributeValue("dob", dob, new ResponseListener(){
					@Override
					public void onSuccess(Object responseObj) {
						FlurryReporter.endEvent("Create_Profile_Modify_Birthday");
						AccountManager.getProfile().attributes.dob = dob;
						AccountManager.saveProfile(AccountManager.getProfile());
						panel.dismiss();
					}

					@Override
					public void onFail(int errCode, boolean result, String message) {
						panel.dismiss();
					}
		        }).start();
				
			}
			
			@Override
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				// The picker's month is zero-based. Year 1990, month 4, day 9 becomes "5-9-1990",
				// which is parsed as midnight in the default time zone and sent as whole seconds.
				SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
		        Date date;
				try {
					date = formatter.parse((monthOfYear + 1) + "-" +
		            		dayOfMonth + "-" +
		            		year);
					String dob = String.valueOf(date.getTime()/1000);
					saveBirthday(dob);		
				} catch (ParseException e) {
					// If parsing fails, nothing is saved.
					e.printStackTrace();
				}	
			}

			@Override
			public void onDateCleared() {
				// Sends an empty dob, which makes the next openEditor start from the server time.
				saveBirthday("");
			}
		});
	}
}
