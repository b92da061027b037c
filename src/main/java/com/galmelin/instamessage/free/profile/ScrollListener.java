/*
 * Recomputes the title bar style on every scroll bounds change, ignoring the reported coordinates.
 */
package com.galmelin.instamessage.free.profile;

import com.eltevia.view.BoundsListener;

class ScrollListener implements BoundsListener {

    final ProfilePage page;

    ScrollListener(ProfilePage p) {
        page = p;
    }

	@Override
	public void onBoundsChanged(int arg0, int arg1, int arg2, int arg3) {
		page.updateTitleBar();
	}

}
