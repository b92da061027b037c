package com.galmelin.instamessage.free.follow;

import android.view.View;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.profile.body.follow.FollowerTrackAlert;

class FollowListPage$4 implements View.OnClickListener {
    final FollowListPage page;

    FollowListPage$4(FollowListPage followListPage) {
        this.page = followListPage;
    }

    /**
     * Reports the click before opening the follower tracker. The event name is passed on as the
     * source.
     */
    @Override
    public void onClick(View view) {
        FlurryReporter.endEvent("FollowerTracker_FollowList_Clicked");
        FollowerTrackAlert.launchFollowerTracker(this.page.getContext(), "FollowerTracker_FollowList_Clicked");
    }
}
