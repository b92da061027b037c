/*
 * Store callback that returns the owning profile page for any argument; it is registered under the
 * profile-panel key.
 */
package com.galmelin.instamessage.free.profile;

import com.eltevia.events.Callback;

class PageCallable implements Callback {

    final ProfilePage page;

    PageCallable(ProfilePage p) {
        page = p;
    }

	@Override
	public Object call(Object o) {
		return page;
	}
}
