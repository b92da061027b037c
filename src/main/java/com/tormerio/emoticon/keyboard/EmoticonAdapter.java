/*
 * Adapts a CategoryPage's items list to the paged grid. Each cell view is created by the
 * EmoticonItem at that position, with the fixed column width and the page's listener.
 */
package com.tormerio.emoticon.keyboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tormerio.emoticon.EmoticonUtils;
import com.tormerio.emoticon.view.EmoticonItem;

public class EmoticonAdapter extends BaseAdapter {

	final CategoryPage page;
	/**
	 * Screen width split by the group's column count, minus 4 dp. Division binds first: with 1080
	 * px, 8 columns and a density of 3, that is 135 - 12 = 123 px.
	 */
	int columnWidth;

	public EmoticonAdapter(CategoryPage page) {
		this.page = page;
		columnWidth = EmoticonUtils.getScreenWidth(page.context)
				/ this.page.category.typeInfo.getPageColumn()-EmoticonUtils.dpToPx(page.context, 4);
	}

	/**
	 * Builds a cell named "Delete" under this group's display name, sized and wired like the other
	 * cells.
	 */
	public View createDeleteButton() {
		EmoticonItem item = new EmoticonItem();
		item.setGroupId(page.category.typeInfo.getDisplayName());
		item.setName("Delete");
		return item.createView(page.context, columnWidth, page.listener);
	}

	@Override
	public int getCount() {
		return this.page.items.size();
	}

	@Override
	public Object getItem(int position) {
		// A position past the end yields a blank EmoticonItem instead of throwing.
		return position < this.page.items.size() ? this.page.items
				.get(position) : new EmoticonItem();
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused; each call builds a new view.
		View view = ((EmoticonItem) this.getItem(position)).createView(page.context,columnWidth,
				this.page.listener);
		return view;
	}
}
