/*
 * On the change-to-normal event, recomputes the title bar style and the body's negative top margin
 * from the current header.
 */
package com.galmelin.instamessage.free.profile;

import java.util.Observable;
import java.util.Observer;

class ScrollRefresher implements Observer {

    final ProfilePage page;

    ScrollRefresher(ProfilePage p) {
        page = p;
    }

	@Override
	public void update(Observable observable, Object data) {
		page.updateTitleBar();
		page.updateTopMargin();
	}
}
