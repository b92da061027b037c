/*
 * Callback from PhotoCellView's video loading: the file is cached and ready, or the download
 * failed.
 */
package com.galmelin.instamessage.free.photoview;

public interface VideoLoadListener {
	void onVideoReady();

	void onVideoFailed();
}
