package com.galmelin.instamessage.free.profile.body.edit;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;

public class BirthdayPicker {

	final Context context;

	public BirthdayPicker(Context context) {
		this.context = context;
	}

	@SuppressLint("NewApi")
	public void showDatePicker(int year, int month, int day, DatePickCallback callback) {
		DatePickerDialog dialog = new DatePickerDialog(context, null, year, month, day);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.cancel),
				(DialogInterface.OnClickListener) null);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.clear), new BirthdayPicker$1(this,
				callback));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.set), new BirthdayPicker$2(this,
				dialog, callback));
		// setMaxDate exists from API 11. Below that, future dates are turned away later in
		// BirthdayPicker$2.
		if (Build.VERSION.SDK_INT >= 11) {
			dialog.getDatePicker().setMaxDate(AccountManager.getServerTime());
		}
		dialog.show();

	}
}
