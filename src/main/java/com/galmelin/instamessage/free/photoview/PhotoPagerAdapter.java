/*
 * Supplies PhotoCellView pages to a ViewPager from a MediaList, keeping each live cell in a map
 * keyed by position. Cells are created and bound in instantiateItem and refreshed when their page
 * becomes current. They are recycled when the pager destroys them or when releaseCells is called.
 * The owner must forward page selections to onPageSelected so that only the selected cell keeps
 * playing video. With showPlaceholders set, two extra pages follow the items.
 */
package com.galmelin.instamessage.free.photoview;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.eltevia.navigation.Panel;

import java.util.HashMap;
import java.util.Set;

public class PhotoPagerAdapter extends PagerAdapter {

	private MediaList items;
	private Panel host;
	/**
	 * Live cells by position; an entry exists from instantiateItem until destroyItem or
	 * releaseCells.
	 */
	private HashMap cellViews;
	public boolean showPlaceholders = false;
	/**
	 * Per position, whether the cell's full photo has loaded, as reported by its
	 * PhotoLoadListener.
	 */
	public HashMap<Integer, Boolean> pageFlags;

	private ViewPager viewPager;

	public PhotoPagerAdapter(Panel host, MediaList itemList, ViewPager pager) {
		this.host = host;
		this.viewPager = pager;
		this.items = itemList;
		pageFlags = new HashMap();
		cellViews = new HashMap();
	}

	@Override
	public int getCount() {
		// With placeholders, 5 items give 7 pages: position 5 is the loading page and position 6
		// the empty page.
		int count = this.items == null ? 0 : this.items.size();

		if (showPlaceholders)
			count += 2;

		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup view, final int position) {
		PhotoCellView cellView = null;
		// A cell still in the map was never destroyed, so it stays attached and only needs its
		// item refreshed.
		if (cellViews.containsKey(position)) {
			cellView = (PhotoCellView) cellViews.get(position);
			cellView.setItem(this.items.get(position));

		} else {
			cellView = new PhotoCellView(host, viewPager, position);

			// The two extra trailing pages are a loading page and an empty page
			if (showPlaceholders && (position > items.size() - 1)) {
				InstagramMedia loadingMedia = new InstagramMedia();
				if (position == items.size())
					loadingMedia.id = "loadingItem";
				if (position == items.size() + 1)
					loadingMedia.id = "nullItem";

				cellView.bindItem(loadingMedia, null);
			} else {
				cellView.bindItem(items.get(position), new PhotoLoadListener() {
					public void onPhotoLoadChanged(boolean loadFinished) {
						pageFlags.put(position, loadFinished);
					}
				});
			}

			cellViews.put(position, cellView);
			((ViewPager) view).addView(cellView);
		}

		return cellView;
	}

	/**
	 * Stops one cell's video, with a fade when isStop is true; positions with no live cell are
	 * ignored.
	 */
	public void setCellStopped(int position, boolean isStop) {
		if (cellViews == null || cellViews.size() <= 0)
			return;
		if (cellViews.get(position) != null) {
			PhotoCellView cellView = (PhotoCellView) cellViews.get(position);
			cellView.stopVideo(isStop);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		if (cellViews.get(position) != null) {
			PhotoCellView cellView = (PhotoCellView) cellViews.remove(position);
			cellView.recycle();
		}
	}

	/**
	 * Stops every other live cell with a fade, then rebinds the selected cell if it holds a real
	 * item, restarting any loading that had stopped. The size check skips placeholder pages.
	 */
	public void onPageSelected(final int position) {

		if (cellViews == null || cellViews.size() == 0)
			return;
		for (final Integer currentPosition : (Set<Integer>) cellViews.keySet()) {
			if (currentPosition != position) {
				PhotoCellView cellImage = (PhotoCellView) cellViews
						.get(currentPosition);
				cellImage.stopVideo(true);
			}
		}

		if (cellViews.containsKey(position) && position < items.size()) {
			PhotoCellView cell = (PhotoCellView) cellViews.get(position);
			cell.setItem(items.get(position));
			cellViews.put(position, cell);
		}
	}

	/**
	 * Recycles every live cell and clears both maps.
	 */
	public void releaseCells() {

		if (cellViews != null && cellViews.size() > 0) {
			for (final Integer currentPosition : (Set<Integer>) cellViews.keySet()) {
				if (cellViews.get(currentPosition) != null) {
					PhotoCellView cellImage = (PhotoCellView) cellViews
							.get(currentPosition);
					cellImage.recycle();
				}
			}
			cellViews.clear();
		}
		if (pageFlags != null)
			pageFlags.clear();

	}

}
