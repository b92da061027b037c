/*
 * Shows a user's posts in a four-column grid that grows by pull-up paging. It starts from a
 * MediaList passed in by the caller and copies those items into its own photos list on the first
 * load. It then appends 20 items per page through a MediaLoader that writes into photos.
 * loadedCount holds the size before the current load, which decides when the adapter is attached
 * and which new thumbnails are queued. PhotoCell reads photos, adapter, gridView, columnCount and
 * gridSpacing directly.
 */
package com.galmelin.instamessage.free.photoview;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.api.SimpleCallback;
import com.galmelin.instamessage.free.base.LegacyListScreen;
import com.galmelin.instamessage.free.view.GridListAdapter;
import com.galmelin.instamessage.free.view.IMListView;
import com.galmelin.instamessage.free.view.LoadMoreChecker;
import com.galmelin.instamessage.free.view.LoadMoreState;

import java.util.HashMap;

public class ProfilePhotosPage extends LegacyListScreen  {
	protected IMListView gridView;
	protected MediaList initialPhotos;
	protected MediaList photos;
	public int gridItemSize;
	public final int columnCount = 4;
	protected final int columnCountHint = 4;
	public int gridSpacing;
	public UserProfile account;
	public MediaLoader loader = new MediaLoader();
	ProgressBar loadingView;
	private MediaLoadListener loadListener;
	/**
	 * Photo count before the running load. Zero means nothing has been shown and the adapter is
	 * not yet attached.
	 */
	int loadedCount;

	public ProfilePhotosPage(Context c, UserProfile account, MediaList photos) {
		super(c, R.layout.profile_photo);
		this.account = account;
		this.initialPhotos = photos;
		// Only nextUrl is copied here. The initial items are added later by loadNextPage,
		// showLoadFailed or onCreate.
		this.photos = new MediaList();
		this.photos.nextUrl = this.initialPhotos.nextUrl;
		View root = this.getRootView();
		DisplayMetrics dm = new DisplayMetrics();
		this.getHost().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Spacing is 4 dp rounded to pixels, with five gaps across four columns. For example, 1080
		// px at density 3 gives 12 px spacing and an item size of (1080 - 60) / 4 = 255.
		this.gridSpacing = (int)(4.0F * dm.density + 0.5F);
		this.gridItemSize = (dm.widthPixels - this.gridSpacing * 5) / 4;
		this.gridView = (IMListView)root.findViewById(R.id.gridview);
		this.loadingView = (ProgressBar)root.findViewById(R.id.pb_load_photo);
		View headerView = LayoutInflater.from(this.getContext()).inflate(R.layout.profile_photo_header, null);
		this.gridView.addHeaderView(headerView);
		if (TextUtils.isEmpty(this.photos.nextUrl)) {
			this.gridView.setPullUpState(LoadMoreState.FINISHED);
		} else {
			this.gridView.setPullUpState(LoadMoreState.NORMAL);
		}

		// The pull-up asks loadNextPage, and its return value says whether a load started.
		this.gridView.setOnPullUpBeginLoadingListener(new LoadMoreChecker() {
			@Override
			public boolean canLoadMore() {
				return ProfilePhotosPage.this.loadNextPage();
			}
		});
		this.adapter = new GridListAdapter(this, this.gridView, this.photos, PhotoCell.class, 4, this.gridItemSize, this.gridItemSize, this.gridSpacing, this.gridSpacing);
		this.adapter.setItemHost(this.cache);
		// The spinner shows, and the pull-up state is held at FINISHED, overriding the state just
		// chosen. It stays there until a load callback sets the real state.
		this.loadingView.setVisibility(View.VISIBLE);
		this.gridView.setPullUpState(LoadMoreState.FINISHED);
		this.loadListener = new MediaLoadListener() {
			public void onLoaded() {
				// The adapter is attached after the first load, or by a failed first load.
				if (ProfilePhotosPage.this.loadedCount == 0) {
					ProfilePhotosPage.this.gridView.setAdapter(ProfilePhotosPage.this.adapter);
				}

				if (ProfilePhotosPage.this.loadingView.getVisibility() != View.GONE) {
					ProfilePhotosPage.this.loadingView.setVisibility(View.GONE);
				}

				if (TextUtils.isEmpty(ProfilePhotosPage.this.photos.nextUrl)) {
					ProfilePhotosPage.this.gridView.setPullUpState(LoadMoreState.FINISHED);
				} else {
					ProfilePhotosPage.this.gridView.setPullUpState(LoadMoreState.NORMAL);
				}

				// Queues only the thumbnails this load added, from the previous loadedCount up to
				// the new size.
				for(int i = ProfilePhotosPage.this.loadedCount; i < ProfilePhotosPage.this.photos.size(); ++i) {
					String url = ProfilePhotosPage.this.photos.get(i).thumbnailUrl;
					ProfilePhotosPage.this.addMessage(url, new SimpleCallback(url, "PhotoList", ProfilePhotosPage.this.photos.size()));
				}

				ProfilePhotosPage.this.adapter.notifyDataSetChanged();
				FlurryReporter.logEvent("Profile_InstagramCard_PhotosPage_Photo_LoadMore", new HashMap());
				// Set last, so the next load counts from here.
				ProfilePhotosPage.this.loadedCount = ProfilePhotosPage.this.photos.size();
			}

			public void onFailed() {
				ProfilePhotosPage.this.showLoadFailed();
			}
		};
		this.loader.addListener(this.loadListener);
	}

	/**
	 * Starts a load only when none is pending and nextUrl is non-null. The first time, the initial
	 * items are added before the request, so the loader pages from the last of them. Returns true
	 * when a load started.
	 */
	final boolean loadNextPage() {
		if (!this.loader.isLoading() && this.photos.nextUrl != null) {
			this.loadedCount = this.photos.size();
			if (this.loadedCount == 0) {
				this.photos.addAll(this.initialPhotos);
			}

			if (!this.loader.startLoading(this.account, 20, this.photos)) {
				this.showLoadFailed();
			} else {
				return true;
			}
		}

		return false;
	}

	/**
	 * Attaches the adapter if nothing was shown yet. It falls back to the initial photos if the
	 * list is still empty. Either way the pull-up state becomes FAILED.
	 */
	final void showLoadFailed() {
		if (this.loadingView.getVisibility() != View.GONE) {
			this.loadingView.setVisibility(View.GONE);
		}

		if (this.loadedCount == 0) {
			this.gridView.setAdapter(this.adapter);
		}

		if (this.photos.size() == 0) {
			this.photos.addAll(this.initialPhotos);
			this.gridView.setPullUpState(LoadMoreState.FAILED);
			this.adapter.notifyDataSetChanged();
		} else {
			this.gridView.setPullUpState(LoadMoreState.FAILED);
		}

	}

	/**
	 * With no next page, the initial photos are shown without any request. Otherwise the first
	 * load fills the grid.
	 */
	protected void onCreate() {
		super.onCreate();
		this.findHolder().setTitle(this.getContext().getString(R.string.profile_posts));
		if (TextUtils.isEmpty(this.photos.nextUrl)) {
			this.loadingView.setVisibility(View.GONE);
			this.photos.addAll(this.initialPhotos);
			this.gridView.setAdapter(this.adapter);
		} else {
			this.loadNextPage();
		}

	}

	/**
	 * Unlike PhotoCell, this checks the whole list. The all-red-points event ends only when no
	 * photo is still marked.
	 */
	protected void onHiding() {
		if (this.account.displayState != DisplayState.NOTDEAL) {
			DisplayState redPointStatus = DisplayState.NOTSHOW;

			for(int i = 0; i < this.photos.size(); ++i) {
				if (this.photos.get(i).status == DisplayState.SHOW) {
					redPointStatus = DisplayState.SHOW;
					break;
				}
			}

			if (redPointStatus == DisplayState.NOTSHOW) {
				FlurryReporter.endEvent("Profile_AllRedPoint_isDisappeared");
			}
		}
	}

	/**
	 * The listener is removed first. Then cancel stops any pending request and clears the
	 * remaining listeners.
	 */
	protected void destroy() {
		this.loader.removeListener(this.loadListener);
		this.loader.cancel();
		super.destroy();
	}
}
