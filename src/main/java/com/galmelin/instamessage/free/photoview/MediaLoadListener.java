/*
 * Callbacks that MediaLoader sends to each registered listener when a page load ends.
 */
package com.galmelin.instamessage.free.photoview;

public interface MediaLoadListener {
	void onFailed();
	void onLoaded();
}
