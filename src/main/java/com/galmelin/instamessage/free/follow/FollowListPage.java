/*
 * Shows a paged list of users for one user id, with each subclass building the actual request in
 * createRequest. The constructor starts the first load, PullUpChecker asks loadNextPage for later
 * pages, and LoadListener adds each response to items through FollowUserList.parseFollowPage, then
 * refreshes the adapter and the list's pull-up state. The request field is shared by all of them:
 * it stays non-null while a load is outstanding and is cleared on success, failure or destroy. The
 * fail view with its retry click is shown only while no user has loaded.
 */
package com.galmelin.instamessage.free.follow;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.base.LegacyListScreen;
import com.galmelin.instamessage.free.view.IMListView;
import com.galmelin.instamessage.free.view.LoadMoreState;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.network.ResponseListener;
import android.text.TextUtils;
import com.galmelin.instamessage.free.account.UserProfile;
import org.json.JSONObject;
import com.galmelin.instamessage.free.view.LoadMoreChecker;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.profile.body.follow.FollowerTrackAlert;

public abstract class FollowListPage extends LegacyListScreen {
    protected final int pageSize = 50;
    protected FollowUserList items = new FollowUserList();
    protected IMListView listView;
    protected ResponseListener loadListener = new LoadListener(this);
    ProgressBar loadingBar;
    /**
     * While non-null, loadNextPage refuses to start another load; LoadListener and destroy set it
     * back to null.
     */
    protected ApiRequest request;
    RelativeLayout failView;
    protected String userId;

    protected abstract ApiRequest createRequest();

    public FollowListPage(Context context, String userId) {
        super(context, R.layout.follow_list);
        this.userId = userId;
        View rootView = getRootView();
        this.loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_load_follow);
        this.listView = (IMListView) rootView.findViewById(R.id.lv_follow);
        // Pull-up loading stays off until a loaded page reports a non-empty nextId.
        this.listView.setPullUpState(LoadMoreState.FINISHED);
        this.listView.setOnPullUpBeginLoadingListener(new PullUpChecker(this));
        this.failView = (RelativeLayout) getRootView().findViewById(R.id.iv_list_fail);
        this.failView.setVisibility(View.GONE);
        this.failView.setOnClickListener(new RetryClickListener(this));
        // This runs inside the base constructor, before any subclass constructor body, so
        // createRequest may rely only on fields this class has already set; items.nextId is still
        // null here, so the start of the list is requested.
        this.request = createRequest();
        this.request.start();
        this.loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns whether a request was started; subclasses use it to report only real loads.
     */
    protected boolean loadNextPage() {
        if (this.request != null) {
            return false;
        }
        this.request = createRequest();
        this.request.start();
        return true;
    }

    /**
     * Builds a label-plus-icon tracker button in code and adds it to the holder's right area.
     * Gravity 17 is Gravity.CENTER, 16 is Gravity.CENTER_VERTICAL, -2 is WRAP_CONTENT, and unit 1
     * of setTextSize is dip.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        LinearLayout linearLayout = new LinearLayout(getContext());
        TextView textView = new TextView(getContext());
        textView.setText(getContext().getText(R.string.profile_follower_track_label));
        textView.setGravity(17);
        textView.setTextColor(getContext().getResources().getColorStateList(R.color.folower_track_text));
        textView.setTextSize(1, 12.0f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.gravity = 16;
        textView.setLayoutParams(layoutParams);
        linearLayout.addView(textView);
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.selector_folower_track_icon);
        layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.gravity = 16;
        layoutParams.setMargins(PanelActivity.dpToPx(5.0f), 0, PanelActivity.dpToPx(10.0f), 0);
        imageView.setLayoutParams(layoutParams);
        linearLayout.addView(imageView);
        this.findHolder().addRightView(linearLayout);
        linearLayout.setOnClickListener(new TrackerClickListener(this));
    }

    @Override
    protected void destroy() {
        if (this.request != null) {
            this.request.cancel();
            this.request = null;
        }
        this.items.clear();
        super.destroy();
    }

    /**
     * On success it notes the old item count, lets parseFollowPage append the page, and then walks
     * only the new indices; with 50 items before and a 50-user page, indices 50 to 99 each have
     * their profile picture passed to addMessage. An empty or missing nextId ends pull-up loading,
     * and a rejected response falls through to showLoadFailure.
     */
    static class LoadListener implements ResponseListener {
        final FollowListPage page;

        LoadListener(FollowListPage followListPage) {
            this.page = followListPage;
        }

        @Override
        public void onSuccess(Object response) {
            this.page.loadingBar.setVisibility(View.GONE);
            int size = this.page.items.size();
            if (this.page.items.parseFollowPage((JSONObject) response)) {
                this.page.adapter.notifyDataSetChanged();
                if (TextUtils.isEmpty(this.page.items.nextId)) {
                    this.page.listView.setPullUpState(LoadMoreState.FINISHED);
                } else {
                    this.page.listView.setPullUpState(LoadMoreState.NORMAL);
                }
                while (true) {
                    int i = size;
                    if (i < this.page.items.size()) {
                        this.page.addMessage(this.page.items.get(i).attributes.profilePicture);
                        size = i + 1;
                    } else {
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
         * With no rows yet the fail view offers a full retry; with rows already listed only the
         * footer turns FAILED, so they stay visible. Clearing request either way allows the next
         * attempt.
         */
        private void showLoadFailure() {
            this.page.loadingBar.setVisibility(View.GONE);
            if (this.page.items.isEmpty()) {
                this.page.failView.setVisibility(View.VISIBLE);
            } else {
                this.page.listView.setPullUpState(LoadMoreState.FAILED);
            }
            this.page.request = null;
        }
    }

    /**
     * Returning false tells the list no load began, which happens only while a request is still
     * outstanding.
     */
    static class PullUpChecker implements LoadMoreChecker {
        final FollowListPage page;

        PullUpChecker(FollowListPage followListPage) {
            this.page = followListPage;
        }

        @Override
        public boolean canLoadMore() {
            return this.page.loadNextPage();
        }
    }

    /**
     * A failed load leaves items.nextId unchanged, so the retry requests the same page again.
     */
    static class RetryClickListener implements View.OnClickListener {
        final FollowListPage page;

        RetryClickListener(FollowListPage followListPage) {
            this.page = followListPage;
        }

        @Override
        public void onClick(View view) {
            this.page.request = this.page.createRequest();
            this.page.request.start();
            this.page.loadingBar.setVisibility(View.VISIBLE);
            this.page.failView.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the same event name to FlurryReporter and to launchFollowerTracker.
     */
    static class TrackerClickListener implements View.OnClickListener {
        final FollowListPage page;

        TrackerClickListener(FollowListPage followListPage) {
            this.page = followListPage;
        }

        @Override
        public void onClick(View view) {
            FlurryReporter.endEvent("FollowerTracker_FollowList_Clicked");
            FollowerTrackAlert.launchFollowerTracker(this.page.getContext(), "FollowerTracker_FollowList_Clicked");
        }
    }
}
