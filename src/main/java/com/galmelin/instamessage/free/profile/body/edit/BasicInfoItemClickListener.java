/*
 * Handles taps on the basic-info rows: row 0 opens a gender choice dialog and row 1 opens the
 * birthday picker, and each logs a click event. The choices are written into the activity's
 * pending fields (gender, the birth date parts, birthdayText and dobTimestamp), and the list
 * adapter is refreshed. Nothing is sent until the activity's save button is pressed.
 */
package com.galmelin.instamessage.free.profile.body.edit;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;

import java.util.HashMap;

import android.content.DialogInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class BasicInfoItemClickListener implements AdapterView.OnItemClickListener {
	final BasicInfoEditActivity activity;

    BasicInfoItemClickListener(BasicInfoEditActivity basicInfoEditActivity) {
        activity = basicInfoEditActivity;
    }

    @Override
    @TargetApi(11)
    public void onItemClick(AdapterView parent, View view, int i, long l) {
        // Other positions, such as the city row, get no action.
        if (i == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The item order must match GenderChoiceListener: 0 is not specified, 1 is
            // male, 2 is female.
            builder.setTitle(R.string.profile_data_gender_title).setItems(new String[]{activity.getResources().getString(R.string.profile_data_not_specified), activity.getResources().getString(R.string.profile_data_male), activity.getResources().getString(R.string.profile_data_female)}, new GenderChoiceListener(this));
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            
            FlurryReporter.logEvent("ProfileInfo_Gender_EditButton_Clicked",
                    new HashMap<String, String>());
        } else
        if (i == 1) {
            BirthdayPicker bp = new BirthdayPicker(activity);
            // The picker opens at the activity's current birth date parts, which start from the
            // stored birthday or from the server time.
            bp.showDatePicker(activity.birthYear, activity.birthMonth, activity.birthDay,
                    new BirthdayChoiceCallback(this));
            FlurryReporter.logEvent("ProfileInfo_Birthdate_EditButton_Clicked",
                    new HashMap<String, String>());
        }
    }

	static class GenderChoiceListener implements DialogInterface.OnClickListener {
		final BasicInfoItemClickListener listener;

		GenderChoiceListener(
				BasicInfoItemClickListener itemClickListener) {
			listener = itemClickListener;
		}

	    @Override
	    public void onClick(DialogInterface dialogInterface, int i) {
	        // An empty string marks the gender as not specified; unlike null, it is still sent on
	        // save.
	        if (i == 0) {
	            listener.activity.gender = "";
	        } else
	        if (i == 1) {
	        	listener.activity.gender = "m";
	        } else {
	        	// Any position other than 0 or 1 is taken as female.
	        	listener.activity.gender = "f";
	        }
	        listener.activity.adapter.notifyDataSetChanged();
	    }
	}

	static class BirthdayChoiceCallback implements DatePickCallback {

		final BasicInfoItemClickListener listener;

		BirthdayChoiceCallback(
				BasicInfoItemClickListener itemClickListener) {
			listener = itemClickListener;
		}

	    @Override
	    public void onDateCleared() {
	        // Clearing sets an empty timestamp rather than null, so a save sends an empty dob and
	        // clears the stored birthday.
	        listener.activity.dobTimestamp = "";
	        listener.activity.birthdayText = "";
	        listener.activity.adapter.notifyDataSetChanged();
	    }

	    @Override
	    public void onDateSet(int year, int month, int day) {
	        listener.activity.birthYear = year;
	        listener.activity.birthMonth = month;
	        listener.activity.birthDay = day;
	        // The month arrives zero-based, so it is shifted by one: year 1990, month 0, day 5
	        // gives "1-5-1990", which is parsed and reformatted as "01-05-1990". The timestamp is
	        // that local midnight, in seconds.
	        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy",
	                Locale.getDefault());
	        try {
	            String dobString = (listener.activity.birthMonth + 1) + "-"
	                    + listener.activity.birthDay + "-" + listener.activity.birthYear;
	            Date date = formatter.parse(dobString);
	            listener.activity.birthdayText = formatter.format(date);
	            listener.activity.dobTimestamp = String.valueOf(
	                    date.getTime() / 1000);
	        } catch (ParseException e) {
	            e.printStackTrace();
	        }
	        listener.activity.adapter.notifyDataSetChanged();
	    }
	}
}
