/*
 * Disables the profile page when it is about to switch to premium; the LAST animation step enables
 * it again.
 */
package com.galmelin.instamessage.free.profile;

import java.util.Observable;
import java.util.Observer;

class BodyVisibilityObserver implements Observer {

    final ProfilePage page;

    BodyVisibilityObserver(ProfilePage p) {
        page = p;
    }

	@Override
	public void update(Observable observable, Object data) {
		page.setEnabled(false);
	}

}
