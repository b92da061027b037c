package com.galmelin.instamessage.free.profile.body.edit;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class BirthdayPicker$2 implements DialogInterface.OnClickListener {
	final BirthdayPicker birthdayPicker;
	private final DatePickerDialog dialog;
	private final DatePickCallback callback;

	BirthdayPicker$2(BirthdayPicker picker,
			DatePickerDialog pickerDialog, DatePickCallback pickCallback) {
		birthdayPicker = picker;
		dialog = pickerDialog;
		callback = pickCallback;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Clearing focus commits any value still being typed into the picker before it is read.
		if (Build.VERSION.SDK_INT >= 14) {
			dialog.getDatePicker().clearFocus();
		}
		Field mdatepickerfield = null;
		DatePicker picker = null;
		// The picker is read from the dialog's private "mDatePicker" field by reflection. A
		// failure here is only logged.
		try {
			mdatepickerfield = dialog.getClass().getDeclaredField("mDatePicker");
			mdatepickerfield.setAccessible(true);
			picker = (DatePicker) mdatepickerfield.get(dialogInterface);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		int day = picker.getDayOfMonth();
		int month = picker.getMonth();
		int year = picker.getYear();

		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
		try {
			String dobString = (month + 1) + "-" + day + "-" + year;
			Date date = formatter.parse(dobString);
			// A date after server time is refused with a toast, and the callback is not called.
			// This also covers devices where setMaxDate was skipped.
			if (date.getTime() > AccountManager.getServerTime()) {
				String error_toast = birthdayPicker.context.getResources()
						.getString(R.string.profile_data_time_prompt);
				Toast.makeText(birthdayPicker.context, error_toast, Toast.LENGTH_SHORT).show();
			} else {
				callback.onDateSet(year, month, day);
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
