/*
 * Keeps one header view per group and forwards data changes to whichever Android adapter is
 * attached. The constructor seeds a null placeholder header; the first real addHeaderView discards
 * it.
 */
package com.eltevia.view.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;

public abstract class HeaderAdapterBase{
	private final ArrayList headers=new ArrayList();
	protected abstract int getItemCount(int group);

	protected abstract View getItemView(int group, int child, boolean headerRequest, View convertView, ViewGroup parent);

	/**
	 * The null placeholder gets an empty FrameLayout instead.
	 */
	protected View getHeaderView(int group, boolean headerRequest, View convertView, ViewGroup parent){
		View header=(View)headers.get(group);
		if(header==null)
			header=new FrameLayout(parent.getContext());
		return header;
	}

	public void addHeaderView(View header){
		if(!hasCleared){
			hasCleared=true;
			headers.clear();
		}
		headers.add(header);
		// Passes the new header's index, which is size minus one.
		if(listView!=null)
			listView.onHeaderAdded(headers.size()-1);
		notifyChanged();
	}

	public int getHeaderCount(){
		return headers.size();
	}

	public HeaderAdapterBase(){
		hasCleared=false;
		headers.add(null);
	}
	BaseAdapter listAdapter;
	BaseExpandableListAdapter expandableAdapter;
	HSIMListView listView;
	private boolean hasCleared;
	/**
	 * An attached expandable adapter takes priority, so the plain list adapter is not notified as
	 * well.
	 */
	public void notifyChanged(){
		if(expandableAdapter!=null)
			expandableAdapter.notifyDataSetChanged();
		else if(listAdapter!=null)
			listAdapter.notifyDataSetChanged();
	}
}
