/*
 * Handles a pull-down on the list: asks the page to refresh, redraws the grid, then runs
 * onRefreshStart, and always returns true.
 */
package com.galmelin.instamessage.free.explore;

import com.eltevia.view.listview.MoreDataChecker;

class PullDownRefreshListener implements MoreDataChecker {

    final ExploreListPage owner;

    PullDownRefreshListener(ExploreListPage owner) {
        this.owner = owner;
    }

    @Override
    public boolean hasMore() {
        this.owner.refreshData();
        this.owner.adapter.notifyChanged();
        this.owner.onRefreshStart();
        return true;
    }
}
