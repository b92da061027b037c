package com.galmelin.instamessage.free.profile.body.edit;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;

import java.util.HashMap;

final class BasicInfoItemClickListener implements AdapterView.OnItemClickListener {
	final BasicInfoEditActivity activity;

    BasicInfoItemClickListener(BasicInfoEditActivity basicInfoEditActivity) {
        activity = basicInfoEditActivity;
    }

    @Override
    @TargetApi(11)
    public void onItemClick(AdapterView parent, View view, int i, long l) {
        // Positions match the adapter rows, 0 for gender and 1 for birthday. The city row at 2 has
        // no action.
        if (i == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The item order must match BasicInfoItemClickListener$1: 0 is not specified, 1 is
            // male, 2 is female.
            builder.setTitle(R.string.profile_data_gender_title).setItems(new String[]{activity.getResources().getString(R.string.profile_data_not_specified), activity.getResources().getString(R.string.profile_data_male), activity.getResources().getString(R.string.profile_data_female)}, new BasicInfoItemClickListener$1(this));
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            
            FlurryReporter.logEvent("ProfileInfo_Gender_EditButton_Clicked",
                    new HashMap<String, String>());
        } else
        if (i == 1) {
            BirthdayPicker bp = new BirthdayPicker(activity);
            // The picker opens at the current unsaved birthday, with a zero-based month.
            bp.showDatePicker(activity.birthYear, activity.birthMonth, activity.birthDay,
                    new BasicInfoItemClickListener$2(this));
            FlurryReporter.logEvent("ProfileInfo_Birthdate_EditButton_Clicked",
                    new HashMap<String, String>());
        }
    }
}
