/*
 * Callback that receives one count when an asynchronous database operation finishes.
 */
package com.galmelin.instamessage.free.data.cache;

public interface CountCallback {
	public void onComplete(long count);
}
