/*
 * Handles the go-premium event by passing the whole profile page to PremiumGate.gatePremium,
 * ignoring the event data.
 */
package com.galmelin.instamessage.free.profile;

import java.util.Observable;
import java.util.Observer;

class GoPremiumObserver implements Observer {

    final ProfilePage page;

    GoPremiumObserver(ProfilePage p) {
        page = p;
    }

	@Override
	public void update(Observable observable, Object data) {
		PremiumGate.gatePremium(page);
	}

}
