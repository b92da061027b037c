/*
 * Single callback reporting whether further data remains.
 */
package com.eltevia.view.listview;

public interface MoreDataChecker{
	public abstract boolean hasMore();
}
