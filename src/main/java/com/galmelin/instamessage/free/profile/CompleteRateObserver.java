/*
 * When the app returns to the foreground, reports to analytics how complete the user's profile is,
 * as a string of letters for the filled fields.
 */
package com.galmelin.instamessage.free.profile;

import android.text.TextUtils;

import com.galmelin.instamessage.free.account.FlurryReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

class CompleteRateObserver implements Observer {

    final ProfilePage page;

    CompleteRateObserver(ProfilePage p) {
        page = p;
    }

	@Override
	public void update(Observable observable, Object data) {
		// One letter per filled-in profile field
		String info = "";
		if(!TextUtils.isEmpty(page.user.attributes.gender)){
			info += "G";
		}
		if(!TextUtils.isEmpty(page.user.attributes.bio)){
			info += "A";
		}
		if(!TextUtils.isEmpty(page.user.attributes.cover)){
			info += "C";
		}
		if(!TextUtils.isEmpty(page.user.attributes.sign)){
			info += "S";
		}
		if(!TextUtils.isEmpty(page.user.attributes.hobby)){
			info += "I";
		}
        // Checked through getDisplayBio, separately from the bio attribute behind the letter A.
        if(!TextUtils.isEmpty(page.user.getDisplayBio())){
            info += "B";
        }
		Map<String, String> params = new HashMap<String, String>();
		// With no filled field the status is "0" rather than empty; for example, gender and hobby
		// set gives "GI".
		if(TextUtils.isEmpty(info))
			info = "0";
		params.put("status", info);
		FlurryReporter.logEvent("ProfileInfo_CompleteRate", params);
	}
}
