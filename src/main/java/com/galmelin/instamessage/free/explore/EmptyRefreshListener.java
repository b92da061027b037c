/*
 * Backs the empty-data screen: every hasMore call asks the page to refresh its data and returns
 * true.
 */
package com.galmelin.instamessage.free.explore;

import com.eltevia.view.listview.MoreDataChecker;

class EmptyRefreshListener implements MoreDataChecker {

    final ExploreListPage owner;

    EmptyRefreshListener(ExploreListPage owner) {
        this.owner = owner;
    }

    @Override
    public boolean hasMore() {
        this.owner.refreshData();
        return true;
    }
}
