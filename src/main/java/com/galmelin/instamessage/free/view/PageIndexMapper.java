/*
 * Maps an item position to the index of the page that holds it.
 */
package com.galmelin.instamessage.free.view;

public interface PageIndexMapper 
{
	public int toPageIndex(int position);
}
