/*
 * Sends the user query's result, finished or failed, on the page bus with the current profile. A
 * success also posts the profile as changed persona info on the app event bus.
 */
package com.galmelin.instamessage.free.profile;

import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.account.UserProfile;

import java.util.ArrayList;

class UserQueryRunnable implements Runnable {

    final ProfilePage page;
    private final boolean success;

    UserQueryRunnable(ProfilePage p, boolean inSucess) {
        page = p;
        success = inSucess;
    }

	@Override
	public void run() {
		page.sendEvent(success ? "PROFILE_EVENT_USERQUERY_FINISHED" : "PROFILE_EVENT_USERQUERY_FAILED", page.user);
        if (success) {
            ArrayList<UserProfile> list = new ArrayList<UserProfile>();
            list.add(page.user);
            IMApplication.eventBus.postWithData("PERSONA_INFO_CHANGED", list);
        }
	}

}
