package com.galmelin.instamessage.free.profile.body.edit;

import android.view.View;

import com.galmelin.instamessage.free.api.ApiRequests;

import java.util.HashMap;

class BasicInfoEditActivity$2 implements View.OnClickListener {
	final BasicInfoEditActivity activity;

	BasicInfoEditActivity$2(BasicInfoEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View arg0) {
		// Gender is sent whenever non-null, since it starts as the stored value. Dob is sent only
		// after the picker set or cleared it. An empty map sends no request and leaves the screen
		// open.
		HashMap map = new HashMap();
		if (activity.gender != null) {
			map.put("gender", activity.gender);
		}
		if (activity.dobTimestamp != null) {
			map.put("dob", activity.dobTimestamp);
		}
		if (!map.isEmpty()) {
			activity.pendingRequest = ApiRequests.updateAttributes(map,
					new BasicInfoEditActivity$2$1(this));
			activity.pendingRequest.start();
			activity.progressBar.setVisibility(View.VISIBLE);
		}
	}
}
