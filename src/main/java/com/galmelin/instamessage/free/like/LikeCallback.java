/*
 * Receives the outcome of sendLikePlus: onResult gets the server status, and onFailure is called
 * when the request fails.
 */
package com.galmelin.instamessage.free.like;

public interface LikeCallback {
	void onResult(int status);
	void onFailure();
}
