/*
 * Builds one category's page of the emoticon panel. It copies the group's emoticon list into
 * items, wraps a paged grid in a PageContainer and fills that grid through an EmoticonAdapter,
 * which reads items, listener and category back from this page. The owning EmoticonPanel shows or
 * hides the page through setActive, and content changes reach the grid through notifyChanged.
 */
package com.tormerio.emoticon.keyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tormerio.emoticon.EmoticonGroup;
import com.tormerio.emoticon.EmoticonType;

import java.util.ArrayList;

public class CategoryPage {
	protected Context context;
	protected EmoticonGroup category;
	private EmoticonAdapter adapter;
	/**
	 * List that the adapter counts and indexes; it is fetched again only when a RECENT page
	 * becomes active, so at other times it can lag behind the content.
	 */
	ArrayList items;

	protected PanelListener listener;

	protected PageContainer pageContainer;

	public final EmoticonPanel panel;
	private View contentView;

	public CategoryPage(Context context, EmoticonPanel panel, EmoticonGroup category) {
		this.context = context;
		this.panel = panel;
		this.category = category;
		this.items = category.content.getEmoticons();
		pageContainer = new PageContainer(this.context, category.typeInfo);
		// The adapter is built after context, category and items are set, because its constructor
		// and getters read them back from this page.
		adapter = new EmoticonAdapter(this);
		pageContainer.setAdapter(adapter);
		// Recent pages hide their page-control indicator.
		if (category.typeInfo.getEmoticonType() == EmoticonType.RECENT) {
			pageContainer.setPageControlVisible(false);
		}
	}

	/**
	 * Reads the live content list, so it can differ from items.size() until a RECENT page is
	 * re-activated.
	 */
	public int getEmoticonCount() {
		return this.category.content.getEmoticons().size();
	}

	public void setContentView(View view) {
		this.contentView = view;
		// Overlays the given view, full size, above the pager in the page's root layout;
		// clearContent removes it again.
		getContainer().addView(view, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setType(EmoticonType type) {
		this.category.content.onTypeChanged(type);
		notifyChanged();
	}

	public void setListener(PanelListener listener) {
		this.listener = listener;
	}

	/**
	 * Only keywords reach the content (through onPathChanged); the grid is then redrawn.
	 */
	public void addEmoticon(String sticker, String keywords) {
		this.category.content.onPathChanged(keywords);
		notifyChanged();
	}

	public void setActive(boolean active) {
		// The recent list grows as items are picked (see EmoticonPanel.addToRecent), so it is
		// fetched again each time the page is shown.
		if ((active) && (category.typeInfo.getEmoticonType() == EmoticonType.RECENT)) {
			items = category.content.getEmoticons();
			notifyChanged();
		}
		pageContainer.setPageVisible(active);
	}

	public void notifyChanged() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing when no content view is set.
	 */
	public void clearContent() {
		if (this.contentView != null) {
			getContainer().removeView(this.contentView);
			this.contentView = null;
		}
	}

	public EmoticonType getType() {
		return this.category.typeInfo.getEmoticonType();
	}

	public RelativeLayout getContainer() {
		return this.pageContainer.getRootView();
	}

}
