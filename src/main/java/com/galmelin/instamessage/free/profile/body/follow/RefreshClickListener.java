/*
 * Refresh button handler: it shows the loading state first, then asks the panel to load again with
 * a referrer string; the base loadPhotos does nothing.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    final InstagramCardPanel owner;

    RefreshClickListener(InstagramCardPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.setLoadState(LoadState.loading);
        this.owner.loadPhotos("ProfileInstagramCardPanel.didLoad.onClick");
    }
}
