/*
 * Smoothly scrolls the page's scroll view vertically by the pixel amount carried as an Integer in
 * the event data.
 */
package com.galmelin.instamessage.free.profile;

import java.util.Observable;
import java.util.Observer;

class SmoothScrollObserver implements Observer {

    final ProfilePage page;

    SmoothScrollObserver(ProfilePage p) {
        page = p;
    }

	@Override
	public void update(Observable observable, Object data) {
		page.scrollView.smoothScrollBy(0, (Integer)data);
	}

}
