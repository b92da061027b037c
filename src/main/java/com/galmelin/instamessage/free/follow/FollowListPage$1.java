package com.galmelin.instamessage.free.follow;

import android.text.TextUtils;

import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.view.LoadMoreState;
import com.eltevia.network.ResponseListener;

import org.json.JSONObject;

class FollowListPage$1 implements ResponseListener {
    final FollowListPage page;

    FollowListPage$1(FollowListPage followListPage) {
        this.page = followListPage;
    }

    /**
     * Adds the parsed page to the list and updates the pull-up footer. A response that does not
     * parse is handled as a failure.
     */
    @Override
    public void onSuccess(Object response) {
        this.page.loadingBar.setVisibility(8);
        // Count taken before parsing, so only this page's entries reach addMessage. With 50 held
        // and 30 parsed, indices 50 to 79.
        int size = this.page.items.size();
        if (this.page.items.parseFollowPage((JSONObject) response)) {
            this.page.adapter.notifyDataSetChanged();
            // A missing next id means the last page has been loaded.
            if (TextUtils.isEmpty(this.page.items.nextId)) {
                this.page.listView.setPullUpState(LoadMoreState.FINISHED);
            } else {
                this.page.listView.setPullUpState(LoadMoreState.NORMAL);
            }
            while (true) {
                int i = size;
                if (i < this.page.items.size()) {
                    this.page.addMessage(((UserProfile) this.page.items.get(i)).attributes.profilePicture);
                    size = i + 1;
                } else {
                    // Clearing request lets the next pull-up or retry start a load.
                    this.page.request = null;
                    return;
                }
            }
        }
        showLoadFailure();
    }

    @Override
    public void onFail(int code, boolean flag, String message) {
        showLoadFailure();
    }

    /**
     * With nothing loaded, shows the full-page retry view. Otherwise only the footer is marked as
     * failed.
     */
    private void showLoadFailure() {
        this.page.loadingBar.setVisibility(8);
        if (this.page.items.isEmpty()) {
            this.page.failView.setVisibility(0);
        } else {
            this.page.listView.setPullUpState(LoadMoreState.FAILED);
        }
        this.page.request = null;
    }
}
