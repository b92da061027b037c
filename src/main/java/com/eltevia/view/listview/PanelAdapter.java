/*
 * Exposes group 0 of a GroupedAdapter as a flat BaseAdapter. Registering itself as listAdapter
 * lets the wrapped adapter's notifyChanged reach the list.
 */
package com.eltevia.view.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class PanelAdapter extends BaseAdapter{
	private GroupedAdapter adapter;
	public PanelAdapter(GroupedAdapter adapter){
		this.adapter=adapter;
		this.adapter.listAdapter=this;
	}
	@Override
	public int getCount(){
		return adapter.getGroupSize(0);
	}

	@Override
	public Object getItem(int position){
		return adapter.getItem(0, position);
	}

	@Override
	public long getItemId(int position){
		// Ids are positions, so they are not stable across inserts.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		return adapter.getItemView(0, position, false, convertView, parent);
	}

}
