package com.galmelin.instamessage.free.follow;

import android.view.View;
import android.widget.AdapterView;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;

class FollowingPage$1 implements AdapterView.OnItemClickListener {
    final FollowingPage page;

    FollowingPage$1(FollowingPage followingPage) {
        this.page = followingPage;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserProfile userProfile = (UserProfile) this.page.items.get(position);
        // Null entries are ignored and open nothing.
        if (userProfile != null) {
            this.page.openProfile(userProfile, this.page.getTag2());
            FlurryReporter.endEvent("Profile_InstagramCard_FollowingPage_Profile");
        }
    }
}
