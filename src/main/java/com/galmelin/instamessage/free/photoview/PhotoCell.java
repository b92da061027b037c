/*
 * Shows one media thumbnail in the profile photo grid. setTag loads the thumbnail, and on success
 * shows the new-mark and video icons from the item's status and video URL. A tap opens a
 * PhotoPopup over the page's photo list, but only if the top page of the selected tab is a
 * ProfilePhotosPage and the thumbnail file is already in CacheManager's disk cache. The popup
 * calls back through PhotoPagerListener so the grid can follow the popup's position, hide the cell
 * while its video plays, and report the cell's screen bounds.
 */
package com.galmelin.instamessage.free.photoview;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.data.cache.MediaCacheDatabase;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.eltevia.bitmap.LoadCallback;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.util.CacheManager;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

import java.io.File;
import java.util.HashMap;

public class PhotoCell extends ViewWrapper {
	ImageView newMarkView;
	ImageView videoControlView;
	private HSIMImageView photoView;

	public PhotoCell(Panel p) {
		super(p, R.layout.photo_cell_item);
		this.photoView = (HSIMImageView)this.getView().findViewById(R.id.imageview);
		this.photoView.setFailedImageResId(R.drawable.picture_background);
		this.newMarkView = (ImageView)this.getView().findViewById(R.id.newIMGMediaMark);
		this.videoControlView = (ImageView)this.getView().findViewById(R.id.iv_video_control);
	}

	@Override
	public void release() {
		this.photoView.clearBitmap();
		super.release();
	}

	/**
	 * Both overlays are hidden first and only the success callback shows them, so a failed
	 * thumbnail shows neither.
	 */
	public void setTag(Object tag) {
		super.setTag(tag);
		final InstagramMedia photo = (InstagramMedia)tag;
		this.newMarkView.setVisibility(View.GONE);
		this.videoControlView.setVisibility(View.GONE);
		this.photoView.loadImageByKey(photo.thumbnailUrl, false, R.drawable.picture_background, new LoadCallback() {
			public void onSuccess(Bitmap bitmap) {
				if (photo.status == DisplayState.SHOW) {
					PhotoCell.this.newMarkView.setVisibility(View.VISIBLE);
				}
				if (photo.hasVideo()) {
					PhotoCell.this.videoControlView.setVisibility(View.VISIBLE);
				} else {
					PhotoCell.this.videoControlView.setVisibility(View.GONE);
				}

			}

			public void onFailure(Throwable throwable) {
			}
		});
		this.photoView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Assumes the context is a MainActivity and the selected tab panel is a PageStack.
				// If another panel is on top, the tap does nothing.
				MainTabsController container = ((MainActivity)PhotoCell.this.getContext()).getMainTabs();
				Panel currentPanel = ((PageStack)container.findTabPanel().getSelectedPanel()).getTopPage();
				if (currentPanel instanceof ProfilePhotosPage) {
					final ProfilePhotosPage photosPage = (ProfilePhotosPage)currentPanel;
					FlurryReporter.logEvent("Profile_InstagramCard_PhotosPage_Photo_Clicked", new HashMap());
					// A marked photo is recorded as touched and its mark cleared, using INVISIBLE
					// so the space stays. If none of the first red-point-count photos is still
					// marked, the all-disappeared event ends.
					if (photo.status == DisplayState.SHOW) {
						MediaCacheDatabase.getInstance().markTouched(photo.id);
						photo.status = DisplayState.NOTSHOW;
						PhotoCell.this.newMarkView.setVisibility(View.INVISIBLE);
						FlurryReporter.endEvent("PhotoSeeMore_RedPoint_isDisappeared");
						DisplayState redPointStatus = DisplayState.NOTSHOW;

						int min = Math.min(RemoteConfigReader.getNearbyRedPointPicCount(), photosPage.photos.size());
						for(int i = 0; i < min; ++i) {
							if (photosPage.photos.get(i).status == DisplayState.SHOW) {
								redPointStatus = DisplayState.SHOW;
								break;
							}
						}

						if (redPointStatus == DisplayState.NOTSHOW) {
							FlurryReporter.endEvent("PhotoSeeMore_AllRedPoint_isDisappeared");
						}
					}

					int index;
					// Scans for the tapped photo's position; if none matches, index ends at the
					// list size.
					for(index = 0; index < photosPage.photos.size() && photosPage.photos.get(index).id != photo.id; ++index) {
						;
					}

					// Without a cached thumbnail file on disk, the tap stops here.
					String img_path = CacheManager.getCachedFilePath(photo.thumbnailUrl);
					if (img_path != null && (new File(img_path)).exists()) {
						PhotoPopup photoPopup = new PhotoPopup(PhotoCell.this.getContext(), "PhotoPanel", photosPage.account, photosPage.photos, index, new PhotoPagerListener() {
							// Keeps the grid in step with the popup. A clipped cell is scrolled
							// into view, thumbnails from position onward are queued, and the cell
							// is rebound. If the cell has no view, the grid scrolls by row
							// instead.
							public void onItemSelected(final int position) {
								PhotoCell currPhotoCell = (PhotoCell)photosPage.adapter.getViewByPosition(position);
								if (currPhotoCell != null) {
									final PhotoCell cell = currPhotoCell;
									final View cellView = currPhotoCell.getView();
									Rect cellRect = new Rect();
									boolean fullVisible = cellView.getGlobalVisibleRect(cellRect);
									// A fully shown cell returns true with a full-height rect, so
									// nothing scrolls. Example: a 300 px cell in the top half
									// showing 100 px, with 12 px spacing, gives 100 - 300 - 12 =
									// -212. In the bottom half it gives 300 - 100 + 12 = 212.
									if (cellRect != null && (!fullVisible || cellRect.height() < cellView.getHeight())) {
										int visibleHeight = PanelActivity.getDisplayMetrics().heightPixels;
										int offsetY;
										if ((float)cellRect.top < (float)visibleHeight / 2.0F) {
											offsetY = cellRect.height() - cellView.getHeight() - photosPage.gridSpacing;
											if (!fullVisible) {
												offsetY -= cellRect.height();
											}
										} else {
											offsetY = cellView.getHeight() - cellRect.height() + photosPage.gridSpacing;
										}

										if (Math.abs(offsetY) > 0) {
											photosPage.gridView.smoothScrollBy(offsetY, 1);
										}
									}

									cellView.post(new Runnable() {
										public void run() {
											for(int i = position; i < photosPage.photos.size(); ++i) {
												photosPage.addMessage(photosPage.photos.get(i).thumbnailUrl);
											}

											cell.setTag(photosPage.photos.get(position));
										}
									});
								} else {
									// Example: position 9 with 4 columns gives row 2, so the grid
									// scrolls to position 3.
									int row = position / photosPage.columnCount;
									photosPage.gridView.smoothScrollToPosition(row + 1);
								}

							}

							// When start is true, the cell becomes visible and is rebound.
							// Otherwise it is hidden with INVISIBLE, so the grid does not reflow.
							// Both changes are posted to the cell's view.
							public void onItemPlayStateChanged(final int position, boolean start) {
								PhotoCell currPhotoCell = (PhotoCell)photosPage.adapter.getViewByPosition(position);
								if (currPhotoCell != null) {
									final PhotoCell cell = currPhotoCell;
									final View cellView = ((PhotoCell)photosPage.adapter.getViewByPosition(position)).getView();
									if (start) {
										cellView.post(new Runnable() {
											public void run() {
												cellView.setVisibility(View.VISIBLE);
												cell.setTag(photosPage.photos.get(position));
											}
										});
									} else {
										cellView.post(new Runnable() {
											public void run() {
												cellView.setVisibility(View.INVISIBLE);
											}
										});
									}
								}

							}

							// A clipped cell's rect is stretched to its full height. In the top
							// half it grows down from the visible top; otherwise it grows up from
							// the visible bottom. Example: a 300 px cell visible from top 50
							// becomes 50 to 350. With no cell, the rect is empty.
							public Rect getItemRect(int position) {
								Rect cellRect = new Rect();
								if ((PhotoCell)photosPage.adapter.getViewByPosition(position) != null) {
									View cellView = ((PhotoCell)photosPage.adapter.getViewByPosition(position)).getView();
									cellView.getGlobalVisibleRect(cellRect);
									if (cellRect != null && cellRect.height() < cellView.getHeight()) {
										int listViewH = PanelActivity.getDisplayMetrics().heightPixels;
										if ((float)cellRect.top < (float)listViewH / 2.0F) {
											cellRect = new Rect(cellRect.left, cellRect.top, cellRect.right, cellRect.top + cellView.getHeight());
										} else {
											cellRect = new Rect(cellRect.left, cellRect.bottom - cellView.getHeight(), cellRect.right, cellRect.bottom);
										}
									}
								}

								return cellRect;
							}
						});
						photoPopup.setDataLoader(photosPage.loader);
						container.presentNoAnim(photoPopup);
					}
				}

			}
		});
	}
}
