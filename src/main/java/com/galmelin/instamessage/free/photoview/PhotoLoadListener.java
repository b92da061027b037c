/*
 * Callback telling the pager whether a page's full photo has finished loading.
 */
package com.galmelin.instamessage.free.photoview;

public interface PhotoLoadListener {
	void onPhotoLoadChanged(boolean loadFinished);
}
