/*
 * Callback asked whether another batch of data may be loaded.
 */
package com.galmelin.instamessage.free.view;

public interface LoadMoreChecker {
	public abstract boolean canLoadMore();
}
