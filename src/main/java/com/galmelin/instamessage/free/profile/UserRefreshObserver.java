/*
 * After login profile loading finishes, swaps in the account's current profile and resends the
 * query-finished event so the premium state is checked again.
 */
package com.galmelin.instamessage.free.profile;

import com.galmelin.instamessage.free.account.AccountManager;

import java.util.Observable;
import java.util.Observer;

class UserRefreshObserver implements Observer {

    final ProfilePage page;

    UserRefreshObserver(ProfilePage p) {
        page = p;
    }

	@Override
	public void update(Observable observable, Object data) {
		page.user = AccountManager.getProfile();
		page.sendEvent("PROFILE_EVENT_USERQUERY_FINISHED", page.user);
	}

}
