/*
 * Base for one tab of the explore screen: a pull-to-refresh grid of user profiles with an ad
 * header that slides in above it. Subclasses supply data through refreshData and fetchData, and
 * onDataRefreshed ends a load, showing an empty screen when nothing came back. Each cell's avatar
 * goes through a chain of callbacks. loadItem looks the user up when no picture URL is known,
 * loadImage downloads the picture, and on an HTTP error a fresh lookup leads to reloadImage or to
 * a placeholder picture. All requests share one queue, which pause and destroy cancel.
 */
package com.galmelin.instamessage.free.explore;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.galmelin.instamessage.free.base.ListScreen;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.network.FileDownloadRequest;
import com.eltevia.network.NetworkRequest;
import com.eltevia.network.ResponseListener;
import com.eltevia.view.Gravity;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.OffsetType;
import com.eltevia.view.ViewAnimator;
import com.eltevia.view.listview.HSIMListView;
import com.eltevia.view.listview.LoadState;
import com.eltevia.view.listview.MultiColumnList;

import java.util.HashMap;

public abstract class ExploreListPage {

    /**
     * Sent as name with every analytics event the avatar callbacks log.
     */
    final String pageName;

    protected final ExplorePage host;
    protected final ViewGroup rootView;
    protected final HSIMListView listView;
    protected final NetworkRequestQueue requestQueue;
    /**
     * Never assigned here, so a subclass must set it before onShow, onDataRefreshed, pause,
     * destroy or any cell loading runs.
     */
    protected MultiColumnList adapter;
    /**
     * Set by showList and never cleared; while it is false, animateHeader and resetHeader still
     * act on the header.
     */
    private boolean shown = false;

    protected final int columnCount = 4;
    protected final int gridSpacing;
    protected final int itemWidth;
    protected final int rowCount = 4;

    protected final ExploreAdView refreshHeader;
    private HSIMImageView refreshImage;
    private RelativeLayout refreshContainer;
    private ListScreen emptyView;

    ExploreListPage(ExplorePage host, String name) {
        this.host = host;
        pageName = name;
        requestQueue = new NetworkRequestQueue(10);

        rootView = new RelativeLayout(getContext());
        listView = new HSIMListView(getContext());
        // -1 is MATCH_PARENT for both width and height.
        rootView.addView(listView, -1, -1);

        listView.setPullDownLoadEnabled(true);
        listView.setScrollUpLoadEnabled(true);
        listView.setScrollUpLoadState(LoadState.FINISHED);

        // A pull-down calls refreshData, redraws and then runs onRefreshStart.
        listView.setPullDownLoadListener(new PullDownRefreshListener(this));

        DisplayMetrics metrics = PanelActivity.getDisplayMetrics();
        this.gridSpacing = (int) (4 * metrics.density + 0.5F);
        // For example, at density 2.0 the spacing is (int)(8 + 0.5) = 8 px. On a 1080 px wide
        // screen itemWidth is (1080 - 5 * 8) / 4 = 260 px: four columns with five gaps around
        // them.
        this.itemWidth = (metrics.widthPixels - this.gridSpacing * 5) / 4;

        // PersonaInfoObserver copies profile changes into matching grid entries; destroy removes
        // this registration.
        MainApplication.eventBus.register(this, "PERSONA_INFO_CHANGED", new PersonaInfoObserver(this));

        this.refreshHeader = new ExploreAdView(host.getContext());
        host.addSubPanel(this.refreshHeader, this.rootView);

        // the header starts hidden above the top edge
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -2);
        // The margin is the negative header height. For an ad 150 px tall it becomes -150, so the
        // header's bottom edge meets the top of the page.
        lp.topMargin = -this.refreshHeader.adHeight;
        this.refreshHeader.getRootView().setLayoutParams(lp);
    }

    public Context getContext() {
        return this.host.getContext();
    }

    public abstract void refreshData();

    protected abstract void fetchData(int position, Runnable finalCallback);

    /**
     * Unregisters and cancels before recycling the adapter, so no profile update or queued
     * download works on recycled cells.
     */
    void destroy() {
        MainApplication.eventBus.unregisterOwner(this);
        requestQueue.cancelAll();
        hideRefreshAnimation();
        adapter.recycle();
    }

    /**
     * The loading animation appears only when the grid holds no items; any empty screen is removed
     * in either case.
     */
    protected void onShow() {
        if (this.adapter.isEmpty2()) {
            showRefreshAnimation();
        }

        hideEmptyView();
    }

    public void onHide() {

    }

    /**
     * Ends a refresh: it tells the host, marks the pull-down finished, removes the loading
     * overlay, shows the empty screen if no items came back, and then redraws the grid.
     */
    protected void onDataRefreshed() {
        this.host.sendEvent("EXPLORE_EVENT_DATA_DID_REFRESH", this);
        listView.setPullDownLoadState(LoadState.FINISHED);
        hideRefreshAnimation();

        if (this.adapter.isEmpty2()) {
            showEmptyView();
        }

        this.adapter.notifyChanged();
    }

    /**
     * Stops queued downloads and empties the adapter; the grid stays empty until new data is
     * loaded.
     */
    void pause() {
        requestQueue.cancelAll();
        this.adapter.clearAll();
    }

    /**
     * Hook for subclasses that runs right after a retry's fetchData call; it does nothing here.
     */
    protected void onRetryStarted(int position) {

    }

    protected abstract void onRefreshStart();

    /**
     * title is a string resource id, which setText(int) resolves.
     */
    protected View createGroupHeader(int title) {
        View headerView = LayoutInflater.from(this.host.getContext()).inflate(R.layout.friends_group, null);

        TextView nameText = (TextView) headerView.findViewById(R.id.tv_friendslist_caption);
        nameText.setText(title);

        return headerView;
    }

    /**
     * Builds the view for a section at position that failed to load. While a pull-down reload is
     * running it shows only the spinner and gets no click listener. Otherwise, tapping the refresh
     * icon retries that position through RetryClickListener.
     */
    protected View createFailedView(final int position) {
        View view = LayoutInflater.from(this.host.getContext()).inflate(R.layout.explore_nearby_failed, null);

        final View refreshIcon = view.findViewById(R.id.iv_refresh);
        final View progressView = view.findViewById(R.id.progressbar);
        final View messageView = view.findViewById(R.id.textView);

        if (listView.getPullDownLoadState() == LoadState.LOADING) {
            refreshIcon.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }else {
            view.findViewById(R.id.iv_refresh).setOnClickListener(new RetryClickListener(this, progressView, refreshIcon, messageView, position));
        }

        return view;
    }

    /**
     * Redraws the cell, then downloads its picture URL with a request tagged by row; the request
     * is skipped if create returns null. The callback takes column in its row slot and row in its
     * column slot, and AvatarLoadCallback swaps them back when it redraws.
     */
    final void loadImage(final int row, final int column) {
        UserProfile item = (UserProfile) adapter.getItem(row, column);
        final HashMap extra = new HashMap();
        extra.put("name", this.pageName);
        adapter.refreshPanel(row, column);
        FileDownloadRequest request = FileDownloadRequest.create(item.attributes.profilePicture, new AvatarLoadCallback(this, column, item, row, extra));
        if (request != null) {
            request.setTag(String.valueOf(row));
            this.requestQueue.submit(request);
        }
    }

    /**
     * Same as loadImage but reports to AvatarReloadCallback. That callback takes row and column in
     * page order and starts no further lookup, so the retry chain ends after one extra lookup.
     */
    final void reloadImage(int row, int column) {
        UserProfile item = (UserProfile) adapter.getItem(row, column);
        adapter.refreshPanel(row, column);
        NetworkRequest request = FileDownloadRequest.create(item.attributes.profilePicture, new AvatarReloadCallback(this, row, column, item));
        if (request != null) {
            request.setTag(String.valueOf(row));
            this.requestQueue.submit(request);
        }
    }

    /**
     * Starts avatar loading for one cell. With a picture URL it downloads directly. Without one,
     * AnonymousAvatarCallback calls loadImage once the lookup has filled the URL in.
     */
    protected void loadItem(final int row, int column) {
        UserProfile item = (UserProfile) this.adapter.getItem(row, column);
        if (item.attributes.profilePicture != null) {
            loadImage(row, column);
        }else {
            // no avatar URL yet: fetch the user first
            ResponseListener callback = new AnonymousAvatarCallback(this, item, row, column);
            NetworkRequest userType = InstagramApi.getUser(item.attributes.uid, callback);
            // Tagged with the row, like the image requests, so every request for one row shares a
            // tag.
            userType.setTag(String.valueOf(row));
            this.requestQueue.submit(userType);
        }
    }

    /**
     * The first call extends the list below the page by the header height and slides it up by that
     * height. The slide is animated only when this page is the host's current tab; otherwise it is
     * applied at once. Later calls change nothing.
     */
    void showList() {
        boolean animated;
        ViewAnimator animator;

        if (!this.shown) {
            animated = this == this.host.currentTab();

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.listView.getLayoutParams();
            // For a 150 px header the bottom margin becomes -150 and the slide moves the list up
            // 150 px.
            params.bottomMargin = -this.refreshHeader.adHeight;
            this.listView.setLayoutParams(params);

            // slide the list back up over the header
            animator = new ViewAnimator(this.listView, 500);
            animator.setOffsetY(-this.refreshHeader.adHeight, Gravity.ORIGIN, OffsetType.RELATIVE);
            // ResetLayoutListener replaces these params with plain MATCH_PARENT ones afterwards,
            // dropping the negative margin.
            animator.setListener(new ResetLayoutListener(this));

            if (animated) {
                this.host.addViewHandler(animator);
            }else {
                animator.showImmediately();
            }

            this.refreshHeader.slideOut(animated, 500);
        }

        this.shown = true;
    }

    /**
     * Before showList has run, this loads an ad of the given height into the header and, 300 ms
     * later, slides the list and header into view. After showList it does nothing.
     */
    void animateHeader(int height) {
        if (!shown) {
            refreshHeader.showAd(height);
            host.postDelayed(new DelayedShowRunnable(this), 300);
        }
    }

    /**
     * Switches the header's ad only while the list has not been shown.
     */
    void resetHeader() {
        if (!shown) {
            refreshHeader.switchAd();
        }
    }

    /**
     * The header's computed ad height plus 10 dp in pixels; used for the loading image's top
     * margin and, doubled, for the empty screen's padding.
     */
    protected int getRefreshTopMargin() {
        return ExploreAdView.computeAdHeight() + PanelActivity.dpToPx(10);
    }

    /**
     * Builds the overlay lazily; a non-null refreshImage marks it as showing, so repeated calls
     * add nothing.
     */
    public void showRefreshAnimation() {
        if (this.refreshImage == null) {
            this.refreshContainer = new RelativeLayout(this.host.getContext());
            // -1 is the colour int 0xFFFFFFFF, opaque white.
            this.refreshContainer.setBackgroundColor(-1);
            // Being clickable, the overlay takes touches so they do not reach the list beneath it.
            this.refreshContainer.setClickable(true);

            this.refreshImage = new HSIMImageView(this.host.getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
            params.topMargin = getRefreshTopMargin();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            this.rootView.addView(this.refreshContainer, -1, -1);
            this.refreshContainer.addView(this.refreshImage, params);

            // Frame 5 is listed three times, so it holds for three frame slots in each loop.
            int[] frames = new int[]{R.drawable.messenger_refresh_overall_1,
                    R.drawable.messenger_refresh_overall_2,
                    R.drawable.messenger_refresh_overall_3,
                    R.drawable.messenger_refresh_overall_4,
                    R.drawable.messenger_refresh_overall_5,
                    R.drawable.messenger_refresh_overall_5,
                    R.drawable.messenger_refresh_overall_5,
                    R.drawable.messenger_refresh_overall_6,
                    R.drawable.messenger_refresh_overall_7,
                    R.drawable.messenger_refresh_overall_8};
            this.refreshImage.playFrames(frames, 100, true);
        }
    }

    /**
     * Stops the frames before removing the overlay; clearing refreshImage lets the next
     * showRefreshAnimation build a new one.
     */
    public void hideRefreshAnimation() {
        if (this.refreshImage != null) {
            this.refreshImage.cancelFrames();
            this.refreshImage = null;
            this.rootView.removeView(this.refreshContainer);
        }
    }

    abstract int getEmptyTextResId();

    /**
     * Built once while it is absent; hideEmptyView clears the field, so the next call builds a
     * fresh screen.
     */
    public void showEmptyView() {
        if (this.emptyView == null) {
            View view = LayoutInflater.from(this.getContext()).inflate(R.layout.explore_nodata_oops, null);
            // The padding is twice the refresh offset; for an offset of 170 px the text starts 340
            // px down.
            view.setPadding(0, this.getRefreshTopMargin() * 2, 0, 0);

            TextView textview = (TextView) view.findViewById(R.id.textView);
            textview.setText(this.getEmptyTextResId());

            this.emptyView = new ListScreen(this.getContext(), view);
            this.emptyView.removeSubPanel(new EmptyRefreshListener(this));

            host.addSubPanelAt(emptyView, rootView, 1);
        }
    }

    public void hideEmptyView() {
        if (this.emptyView != null) {
            host.removeSubPanel(this.emptyView);
            this.emptyView = null;
        }
    }

    public void onRecycle() {

    }


}
