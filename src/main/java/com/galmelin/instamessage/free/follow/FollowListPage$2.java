package com.galmelin.instamessage.free.follow;

import com.galmelin.instamessage.free.view.LoadMoreChecker;

class FollowListPage$2 implements LoadMoreChecker {
    final FollowListPage page;

    FollowListPage$2(FollowListPage followListPage) {
        this.page = followListPage;
    }

    /**
     * True only if a new page request was started. While a load is in flight this returns false.
     */
    @Override
    public boolean canLoadMore() {
        return this.page.runPendingActions();
    }
}
