/*
 * Queued scroll request for a HorizontalListView. The public methods pick a mode from the target
 * and the visible range, store the target and post this Runnable to the list, and run hands the
 * request to the list's move methods. Mode 1 covers targets at or past the visible range and
 * passes true. Mode 2 covers targets before it and passes false. Modes 3 and 4 call
 * moveToPositionWithOffset with the stored offset. Each request first removes any pending one, so
 * only the latest runs.
 */
package com.galmelin.instamessage.free.view;

import android.view.View;
import android.view.ViewConfiguration;

class PositionScroller implements Runnable {
	final HorizontalListView listView;
	private int targetPosition;
	private int offset;
	private int mode;
	private int lastKnownFirst;
	private boolean scrolling;
	private boolean animate;
	private final int fadingEdgeLength;

	PositionScroller(HorizontalListView listView) {
		this.listView = listView;
		animate = false;
		scrolling = false;
		fadingEdgeLength = ViewConfiguration.get(listView.getContext()).getScaledFadingEdgeLength();
	}

	void cancelScroll() {
		listView.removeCallbacks(this);
	}

	public void scrollToPosition(int position) {
		cancelScroll();

		int firstPosition = listView.firstPosition;
		View firstItem = listView.getChildAt(0);
		if(firstItem != null)
		{
			// first position derived from the current scroll offset
			int ori = listView.scroller.getCurrX() / firstItem.getMeasuredWidth();
			// For example, a scroll x of 500 with items 200 wide gives 2, and the larger of this
			// and firstPosition is kept.
			if(firstPosition < ori)
				firstPosition = ori;
		}
		int lastPosition = firstPosition + listView.getChildCount() - 1;

		// Mode 2 applies when the target is at or before the first visible position, or lies left
		// of the current scroll offset. Mode 1 applies when it is at or past the last visible
		// position. A target strictly inside the visible range needs no scroll.
		if (position <= firstPosition || (firstItem != null && listView.scroller.getCurrX() > firstItem.getMeasuredWidth() * position )) {
			mode = 2;
		} else if (position >= lastPosition) {
			mode = 1;
		} else {
			return;
		}

		targetPosition = position;
		animate = false;
		lastKnownFirst = -1;
		scrolling = false;
		listView.post(this);
	}

	public void smoothScrollToPosition(int position, boolean animate) {
		cancelScroll();

		final int firstPosition = listView.firstPosition;
		final int lastPosition = firstPosition + listView.getChildCount() - 1;
		// With first position 4 and 10 children, last is 13 and center is 8, so position 5 gets
		// mode 2, position 12 gets mode 1 and position 8 does nothing.
		final int center = (firstPosition + lastPosition) / 2;
		if (position < center) {
			mode = 2;
		} else if (position > center) {
			mode = 1;
		} else {
			return;
		}

		targetPosition = position;
		this.animate = animate;
		listView.post(this);
	}

	@Override
	public void run() {
		switch (mode) {
		case 1:
			listView.moveToPosition(targetPosition, true, animate);
			break;
		case 2:
			listView.moveToPosition(targetPosition, false, animate);
			break;
		case 3:
			listView.moveToPositionWithOffset(targetPosition, offset, true);
			break;
		case 4:
			listView.moveToPositionWithOffset(targetPosition, offset, false);
			break;
		}
	}
}
