/*
 * Deferred send of the will-change-to-premium event with the saved profile data, run by the page
 * once it is shown.
 */
package com.galmelin.instamessage.free.profile;

class PremiumDeferred implements Runnable {

    final PremiumObserver owner;

	private final Object data;

    PremiumDeferred(PremiumObserver who, Object o) {
        owner = who;
		data = o;
    }

	@Override
	public void run() {
		owner.page.sendEvent("PROFILE_EVENT_WILL_CHANGE_TO_PREMIUM", data);
	}

}
