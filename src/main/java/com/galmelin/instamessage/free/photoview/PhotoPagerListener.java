/*
 * Callbacks for a photo pager's owner: item selection, the on-screen rect of an item, and play or
 * pause changes.
 */
package com.galmelin.instamessage.free.photoview;

import android.graphics.Rect;

public interface PhotoPagerListener {
	void onItemSelected(int position);

	Rect getItemRect(int position);

	void onItemPlayStateChanged(int position, boolean isPause);

}
