/*
 * Shows a date dialog for choosing or clearing a birthday and hands the outcome to a
 * DatePickCallback. The dialog opens at the given year, zero-based month and day. Its neutral
 * button reports a clear. The negative button reads the picker and reports the date only when it
 * is not later than the server time. The positive button has no listener, so it only closes the
 * dialog.
 */
package com.galmelin.instamessage.free.profile.body.edit;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;

import android.widget.DatePicker;
import android.widget.Toast;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BirthdayPicker {

	final Context context;

	public BirthdayPicker(Context context) {
		this.context = context;
	}

	@SuppressLint("NewApi")
	public void showDatePicker(int year, int month, int day, DatePickCallback callback) {
		// No date-set listener is passed, so the chosen date is read only by SetClickListener when
		// its button is pressed.
		DatePickerDialog dialog = new DatePickerDialog(context, null, year, month, day);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.cancel),
				(DialogInterface.OnClickListener) null);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.clear), new ClearClickListener(this,
				callback));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.set), new SetClickListener(this,
				dialog, callback));
		// setMaxDate exists from API 11. Below that, future dates are turned away later in
		// SetClickListener.
		if (Build.VERSION.SDK_INT >= 11) {
			dialog.getDatePicker().setMaxDate(AccountManager.getServerTime());
		}
		dialog.show();

	}

	/**
	 * Reports a cleared birthday and ignores the picker's current date.
	 */
	static class ClearClickListener implements DialogInterface.OnClickListener {
		final BirthdayPicker birthdayPicker;
		private final DatePickCallback callback;

		ClearClickListener(BirthdayPicker picker,
				DatePickCallback pickCallback) {
			birthdayPicker = picker;
			callback = pickCallback;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			callback.onDateCleared();
		}
	}

	static class SetClickListener implements DialogInterface.OnClickListener {
		final BirthdayPicker birthdayPicker;
		private final DatePickerDialog dialog;
		private final DatePickCallback callback;

		SetClickListener(BirthdayPicker picker,
				DatePickerDialog pickerDialog, DatePickCallback pickCallback) {
			birthdayPicker = picker;
			dialog = pickerDialog;
			callback = pickCallback;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// On API 14 and up, clearing focus lets a value still being typed in the picker be
			// committed before it is read.
			if (Build.VERSION.SDK_INT >= 14) {
				dialog.getDatePicker().clearFocus();
			}
			Field mdatepickerfield = null;
			DatePicker picker = null;
			// The picker is read from the dialog's private "mDatePicker" field by reflection. A
			// failure here is logged, and the dialog's own picker is used where available.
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

			// Falls back to the public getter on API 11 and up; with no picker at all, the click
			// does nothing.
			if (picker == null && Build.VERSION.SDK_INT >= 11) {
				picker = dialog.getDatePicker();
			}
			if (picker == null) {
				return;
			}

			int day = picker.getDayOfMonth();
			int month = picker.getMonth();
			int year = picker.getYear();

			// The picker month is zero-based, so it is shifted by one for the MM-dd-yyyy text:
			// year 2000, month 1, day 29 becomes "2-29-2000". The parsed date is local midnight of
			// that day, so a day is rejected only when that midnight is later than the server
			// time.
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault());
			try {
				String dobString = (month + 1) + "-" + day + "-" + year;
				Date date = formatter.parse(dobString);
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
}
