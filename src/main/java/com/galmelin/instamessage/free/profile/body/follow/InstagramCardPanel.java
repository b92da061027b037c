/*
 * Base profile card that shows media thumbnails in a grid, with loading, failed, private and empty
 * states. Subclasses start a request in loadPhotos, and its callbacks call onRequestSuccess or
 * onRequestFailed, which clear pendingRequest and switch views through setLoadState. A success
 * with a non-empty photoIds adds one key to reloadTask and the animation observer adds another.
 * ReloadTask.run then calls loadImages, which queues one download per id. Subclasses supply the
 * cell class, the click handling and the failure hooks.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.InstagramRequest;
import com.eltevia.events.ThresholdTask;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.network.FileDownloadRequest;
import com.eltevia.view.ViewWrapper;

import java.util.ArrayList;

public abstract class InstagramCardPanel extends Panel {
    protected InstagramRequest pendingRequest;
    /**
     * Holds thumbnail URL strings filled by the request callback and read by loadImages;
     * setLoadState(success) checks its size to choose between the empty text and the grid.
     */
    protected ArrayList photoIds = new ArrayList();
    protected LoadState loadState;
    protected final UserProfile profile;
    protected final String userId;
    protected String emptyMessage;
    ProfileGrid photoGrid;
    private View progressView;
    private TextView emptyView;
    private TextView privateView;
    private ImageView refreshView;
    private NetworkRequestQueue requestQueue = new NetworkRequestQueue(10);
    /**
     * Built with 2; setLoadState adds "igmRequestDidFinish" and AnimationStateObserver adds
     * "paAnimationDidFinish" to it, and its run() calls loadImages.
     */
    final ThresholdTask reloadTask = new ReloadTask(this, 2);

    public InstagramCardPanel(Context context, UserProfile profile, String userId) {
        super(context, R.layout.profile_instagram_card);
        this.profile = profile;
        this.userId = userId;
    }

    protected abstract Class getItemClass(int index);

    public void setLoadState(LoadState state) {
        this.loadState = state;
        switch(this.loadState) {
        case loading:
            this.emptyView.setVisibility(View.GONE);
            this.refreshView.setVisibility(View.GONE);
            this.progressView.setVisibility(View.VISIBLE);
            this.photoGrid.setInvisible();
            break;
        case failed:
            this.progressView.setVisibility(View.GONE);
            // Privacy 0 is treated as a private account, so the private text replaces the refresh
            // button and no retry is offered.
            if(this.profile.privacy == 0) {
                this.privateView.setVisibility(View.VISIBLE);
                this.refreshView.setVisibility(View.GONE);
            } else {
                this.refreshView.setVisibility(View.VISIBLE);
            }

            this.emptyView.setVisibility(View.GONE);
            this.photoGrid.setInvisible();
            break;
        case success:
            this.progressView.setVisibility(View.GONE);
            // A successful request with no ids shows emptyMessage instead of the grid, and images
            // are scheduled only when there is something to download.
            if(this.photoIds.size() == 0) {
                this.emptyView.setText(this.emptyMessage);
                this.emptyView.setVisibility(View.VISIBLE);
                this.photoGrid.setInvisible();
            } else {
                this.reloadTask.add("igmRequestDidFinish");
                this.photoGrid.setVisible();
            }
            break;
        default:
            break;
        }

    }

    protected abstract void onGridItemClick(ViewWrapper container);

    public void loadPhotos(String refer) {
    }

    protected void logRequestResult(String url, int statusCode, boolean isImage, String message) {
    }

    /**
     * Moves to failed, which shows the private text, only when privacy is 0; otherwise the current
     * state is kept.
     */
    public void applyPrivacyState() {
        if(this.profile.privacy == 0) {
            this.setLoadState(LoadState.failed);
        }

    }

    @Override
    protected void onCreate() {
        RelativeLayout contentR = (RelativeLayout)this.getRootView().findViewById(R.id.gridview);
        // Four equal cells share the width left after 35dp. For example, a width of 1080 with
        // dpToPx(35) giving 105 yields (1080-105)/4 = 243 px per side, and integer division drops
        // the remainder.
        int gridSize = (PanelActivity.getDisplayMetrics().widthPixels - PanelActivity.dpToPx(35.0F)) / 4;
        // The 2 and 4 go to maxRow and columnCount, making eight cells; this matches the at most
        // eight thumbnail ids the request callback collects and the clamp to index 7 in
        // PhotoGridListener.
        this.photoGrid = new PhotoGridAdapter(contentR, 2, 4, gridSize, gridSize, PanelActivity.dpToPx(3.0F), PanelActivity.dpToPx(3.0F), 1);
        this.addSubPanel(this.photoGrid);
        this.progressView = this.getRootView().findViewById(R.id.progress_loadmore);
        this.emptyView = (TextView)this.getRootView().findViewById(R.id.tv_instagram_empty);
        this.privateView = (TextView)this.getRootView().findViewById(R.id.tv_instagram_private);
        this.refreshView = (ImageView)this.getRootView().findViewById(R.id.iv_instagram_refresh);
        this.refreshView.setOnClickListener(new RefreshClickListener(this));
        this.observe("PROFILE_EVENT_ANIMATION_DID_FINISH", new AnimationStateObserver(this));
        // The views are looked up above before this call because setLoadState dereferences them.
        this.setLoadState(LoadState.loading);
    }

    protected void loadImages() {
        this.photoGrid.runPendingActions();

        for(int i = 0; i < this.photoIds.size(); ++i) {
            String id = (String)this.photoIds.get(i);
            // Each id gets its own ImageLoadCallback, so a failure is reported with the id that
            // failed.
            this.requestQueue.submit(FileDownloadRequest.create(id, new ImageLoadCallback(this, id)));
        }

    }

    protected void onLoadFailed() {
    }

    public void onRequestFailed() {
        // Clearing pendingRequest lets a later loadPhotos call start again, since the photos
        // subclass starts a request only while it is null.
        this.pendingRequest = null;
        this.setLoadState(LoadState.failed);
    }

    @Override
    protected void destroy() {
        if(this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }

        this.photoIds.clear();
        super.destroy();
    }

    public void onRequestSuccess() {
        this.pendingRequest = null;
        this.setLoadState(LoadState.success);
    }

    /**
     * Grid whose cell view class comes from the owning panel, so each card subclass picks its own item
     * type. An inner class, because ProfileGrid's constructor already asks for the cell classes: the
     * owning panel is known by then, a field set after super() would not be.
     */
    class PhotoGridAdapter extends ProfileGrid {

        PhotoGridAdapter(RelativeLayout contentR, int maxRow, int columnCount, int imageW, int imageH, int vSpace, int hSpace, int rowCount) {
            super(contentR, maxRow, columnCount, imageW, imageH, vSpace, hSpace, rowCount);
        }

        @Override
        protected Class getViewClass(int index) {
            return InstagramCardPanel.this.getItemClass(index);
        }
    }
}
