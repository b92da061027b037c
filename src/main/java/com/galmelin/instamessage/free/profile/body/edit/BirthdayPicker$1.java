package com.galmelin.instamessage.free.profile.body.edit;

import android.content.DialogInterface;

class BirthdayPicker$1 implements DialogInterface.OnClickListener {
	final BirthdayPicker birthdayPicker;
	private final DatePickCallback callback;

	BirthdayPicker$1(BirthdayPicker picker,
			DatePickCallback pickCallback) {
		birthdayPicker = picker;
		callback = pickCallback;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Clears the birthday; the dialog then closes as for any dialog button.
		callback.onDateCleared();
	}
}
