/*
 * Per-item record for a HorizontalListView, holding the bound data, its view and whether it is
 * selected.
 */
package com.galmelin.instamessage.free.view;

import android.view.View;

public class ItemHolder
{
	final HorizontalListView listView;
	public Object data;
	public View view;
	public boolean selected;
	
	public ItemHolder(HorizontalListView listView)
	{
		this.listView = listView;
	}
}
