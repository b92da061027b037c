/*
 * Holds one group's pager inside a gray RelativeLayout and binds the adapter to it with the
 * group's config. When the page is shown, setPageVisible restores the sub-page saved for this
 * group and stores the current position through EmoticonManager.
 */
package com.tormerio.emoticon.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tormerio.emoticon.EmoticonManager;
import com.tormerio.emoticon.keyboard.pager.ChatEmoticonPageView;
import com.tormerio.emoticon.keyboard.pager.EmoticonPage;
import com.tormerio.emoticon.view.group.GroupConfig;

public class PageContainer {
	private Context context;
	private RelativeLayout rootView;
	private ChatEmoticonPageView pager;
	private Object pageData;
	private GroupConfig pageInfo;

	public PageContainer(Context context, GroupConfig pageInfo) {
		this.context = context;
		this.pageData = pageInfo.getEmoticonType();
		this.pageInfo = pageInfo;
		rootView = new RelativeLayout(this.context);
		rootView.setBackgroundColor(Color.parseColor("#ececec"));
		pager = new ChatEmoticonPageView(this.context);
		pager.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.addView(pager);
	}

	public RelativeLayout getRootView() {
		return this.rootView;
	}

	public void setAdapter(EmoticonAdapter adapter) {
		pager.bindWithClickListener(adapter, 0, EmoticonPage.class, pageInfo);
	}

	public void setPageControlVisible(boolean visible) {
		pager.setPageControlVisable(visible);
	}

	/**
	 * Restores EmoticonManager.lastViewPageIndex only when this group was the last selected one,
	 * then saves this group's index and its current sub-page in every case. Hidden pages are set
	 * GONE and save nothing.
	 */
	public void setPageVisible(boolean visible) {
		if (visible) {
			rootView.setVisibility(View.VISIBLE);
			if (EmoticonManager.lastGroupPageIndex == pageInfo.getGroupIndex()) {
				pager.setCurrentItem(EmoticonManager.lastViewPageIndex);
			}
			EmoticonManager.getInstance().savePageIndexes(context,pageInfo.getGroupIndex(), pager.getCurrentItemIndex());
		} else {
			rootView.setVisibility(View.GONE);
		}
	}
}
