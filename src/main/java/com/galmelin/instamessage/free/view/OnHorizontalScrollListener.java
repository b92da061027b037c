/*
 * Scroll callbacks for HorizontalListView: one reports scroll state changes, the other the first
 * visible item, the visible item count and the total count.
 */
package com.galmelin.instamessage.free.view;

public interface OnHorizontalScrollListener {
	
	public void onScrollStateChanged(HorizontalListView view, int scrollState);

	public void onScroll(HorizontalListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
