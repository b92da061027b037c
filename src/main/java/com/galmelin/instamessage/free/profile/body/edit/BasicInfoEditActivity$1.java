package com.galmelin.instamessage.free.profile.body.edit;

import android.view.View;

class BasicInfoEditActivity$1 implements View.OnClickListener {
	final BasicInfoEditActivity activity;

	BasicInfoEditActivity$1(BasicInfoEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View arg0) {
		// Ignored while a save request is pending, so the screen stays open until the request
		// answers.
		if (activity.pendingRequest == null)
			activity.finish();
	}
}
