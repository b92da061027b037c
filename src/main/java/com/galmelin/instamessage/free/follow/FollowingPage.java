/*
 * Lists the users a given user follows, fetched through ApiRequests.getFollowsFeed, with row
 * actions from FollowingActions. The tag becomes OwnFollowing or OtherFollowing depending on
 * whether the user id equals AccountManager.getInstagramId(), and a tapped row opens that user's
 * profile.
 */
package com.galmelin.instamessage.free.follow;

import android.content.Context;
import android.text.TextUtils;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.view.PanelListAdapter;
import android.view.View;
import android.widget.AdapterView;
import com.galmelin.instamessage.free.account.UserProfile;

public class FollowingPage extends FollowListPage {
    @Override
    protected boolean loadNextPage() {
        if (!super.loadNextPage()) {
            return false;
        }
        FlurryReporter.endEvent("Profile_InstagramCard_FollowingPage_Following_LoadMore");
        return true;
    }

    @Override
    public String getTag() {
        return "following";
    }

    public FollowingPage(Context context, String userId) {
        super(context, userId);
        // The base constructor has already started the first request before the tag and adapter
        // below are set.
        setTag(TextUtils.equals(userId, AccountManager.getInstagramId()) ? "OwnFollowing" : "OtherFollowing");
        this.adapter = new PanelListAdapter(this, this.items, FollowingActions.class);
        this.adapter.setItemHost(this.cache);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new ItemClickListener(this));
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        findHolder().setTitle(getContext().getString(R.string.profile_following));
    }

    @Override
    protected ApiRequest createRequest() {
        // Passes 50 as the page size and items.nextId as the cursor, which is null for the first
        // page.
        return ApiRequests.getFollowsFeed(this.userId, 50, this.items.nextId, this.loadListener);
    }

    static class ItemClickListener implements AdapterView.OnItemClickListener {
        final FollowingPage page;

        ItemClickListener(FollowingPage followingPage) {
            this.page = followingPage;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes items directly, so the adapter rows must keep the same order as
            // items.
            UserProfile userProfile = this.page.items.get(position);
            if (userProfile != null) {
                this.page.openProfile(userProfile, this.page.getTag2());
                FlurryReporter.endEvent("Profile_InstagramCard_FollowingPage_Profile");
            }
        }
    }
}
