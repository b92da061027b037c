package com.galmelin.instamessage.free.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Extended {@link ViewGroup.LayoutParams} for the item views of a
 * {@link HorizontalListView}.
 */
public class ListLayoutParams extends ViewGroup.LayoutParams {
	/**
	 * Type of this view as reported by
	 * {@link android.widget.Adapter#getItemViewType(int)}
	 */
	@ViewDebug.ExportedProperty(category = "list", mapping = {
			@ViewDebug.IntToString(from = AdapterView.ITEM_VIEW_TYPE_IGNORE, to = "ITEM_VIEW_TYPE_IGNORE"),
			@ViewDebug.IntToString(from = AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER, to = "ITEM_VIEW_TYPE_HEADER_OR_FOOTER") })
	int viewType;

	@ViewDebug.ExportedProperty(category = "list")
	boolean forceAdd;

	@ViewDebug.ExportedProperty(category = "list")
	boolean recycledHeaderFooter;

	/**
	 * Create a new ListLayoutParams for an item of the given view type.
	 */
	public ListLayoutParams(int w, int h, int viewType) {
		super(w, h);
		// RecycleBin picks the scrap list by this type. Negative types are never pooled.
		this.viewType = viewType;
	}

	/**
	 * viewType stays 0, so such views recycle into the first scrap list.
	 */
	public ListLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	/**
	 * viewType stays 0 here too. Nothing is copied from a ListLayoutParams source.
	 */
	public ListLayoutParams(ViewGroup.LayoutParams other) {
		super(other);
	}
}
