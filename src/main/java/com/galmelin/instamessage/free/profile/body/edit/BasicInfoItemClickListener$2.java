package com.galmelin.instamessage.free.profile.body.edit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class BasicInfoItemClickListener$2 implements DatePickCallback {

	final BasicInfoItemClickListener listener;

	BasicInfoItemClickListener$2(
			BasicInfoItemClickListener itemClickListener) {
		listener = itemClickListener;
	}

    @Override
    public void onDateCleared() {
        // "" rather than null marks the birthday as cleared, so Save sends an empty dob.
        listener.activity.dobTimestamp = "";
        listener.activity.birthdayText = "";
        listener.activity.adapter.notifyDataSetChanged();
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        listener.activity.birthYear = year;
        listener.activity.birthMonth = month;
        listener.activity.birthDay = day;
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy",
                Locale.getDefault());
        try {
            // The month is zero-based, hence the +1. For example, (0, 5, 1990) gives "1-5-1990",
            // which parses in local time and reformats as "01-05-1990". The timestamp is kept in
            // seconds.
            String dobString = (listener.activity.birthMonth + 1) + "-"
                    + listener.activity.birthDay + "-" + listener.activity.birthYear;
            Date date = formatter.parse(dobString);
            listener.activity.birthdayText = formatter.format(date);
            listener.activity.dobTimestamp = String.valueOf(
                    date.getTime() / 1000);
        } catch (ParseException e) {
            // On a parse failure, the text and the timestamp keep their previous values.
            e.printStackTrace();
        }
        listener.activity.adapter.notifyDataSetChanged();
    }
}
