package com.galmelin.instamessage.free.follow;

import android.view.View;

class FollowListPage$3 implements View.OnClickListener {
    final FollowListPage page;

    FollowListPage$3(FollowListPage followListPage) {
        this.page = followListPage;
    }

    /**
     * Retry starts from the current nextId, so pages already loaded are kept. The spinner replaces
     * the failure view.
     */
    @Override
    public void onClick(View view) {
        this.page.request = this.page.createRequest();
        this.page.request.start();
        this.page.loadingBar.setVisibility(0);
        this.page.failView.setVisibility(8);
    }
}
