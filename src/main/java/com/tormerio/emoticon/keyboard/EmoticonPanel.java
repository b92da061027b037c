/*
 * Assembles the whole emoticon keyboard: a vertical layout with one stacked page per emoticon
 * group on top, a 1 dp line, and a 45 dp tab bar with one tab per page. The constructor first
 * initializes EmoticonManager, drops the excluded group types, and then builds the pages before
 * the tabs, because each tab is made from the page at the same index. Tab clicks and
 * setSelectedPage go to selectPage, which marks exactly one tab and page active. The selected
 * group index is kept in the static EmoticonManager.lastGroupPageIndex. Item picks from any page
 * are sent on to the outer listener and added to the recent groups.
 */
package com.tormerio.emoticon.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.tormerio.emoticon.EmoticonGroup;
import com.tormerio.emoticon.EmoticonManager;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.EmoticonUtils;
import com.tormerio.emoticon.view.EmoticonItem;
import com.tormerio.emoticon.source.RecentDataSource;

import java.util.ArrayList;
import java.util.Iterator;

public class EmoticonPanel {
	Context context;

	private RelativeLayout pagesContainer;
	private LinearLayout rootLayout;
	private LinearLayout tabBar;

	PageChangeListener selectionListener;
	/**
	 * Stays null until the first selectPage call with an index in range.
	 */
	CategoryPage currentPage;
	private ArrayList pages = new ArrayList();
	PanelListener listener;
	private ArrayList tabs = new ArrayList();

	public EmoticonPanel(Context context) {
		this(context, null);
	}

	public EmoticonPanel(Context context, ArrayList types) {
		EmoticonManager.getInstance().init(context);
		this.context = context;
		// Must run before addPages, which reads the filtered groups.
		filterCategories(types);
		rootLayout = new LinearLayout(this.context);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				0.0F));
		rootLayout.setBackgroundColor(Color.parseColor("#ececec"));
		// 1 is VERTICAL: pages, divider line and tab bar are stacked top to bottom.
		rootLayout.setOrientation(1);

		pagesContainer = new RelativeLayout(this.context);
		pagesContainer.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				1.0F));
		rootLayout.addView(pagesContainer);

		ImageView lineView = new ImageView(this.context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				EmoticonUtils.dpToPx(this.context, 1));
		lineView.setLayoutParams(lp);
		rootLayout.addView(lineView);

		tabBar = new LinearLayout(this.context);
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				EmoticonUtils.dpToPx(this.context, 45));
		tabBar.setLayoutParams(lp);
		tabBar.setOrientation(0);
		tabBar.setBaselineAligned(false);
		rootLayout.addView(tabBar);

		addPages();
		addTabs();
	}

	/**
	 * Sends the item to every page of type RECENT, whose content must be a RecentDataSource for
	 * the cast to hold.
	 */
	private void addToRecent(EmoticonItem item) {
		Iterator iterator = pages.iterator();

		while (iterator.hasNext()) {
			CategoryPage page = (CategoryPage) iterator.next();
			if (page.getType() == EmoticonType.RECENT) {
				RecentDataSource recentDataSource = (RecentDataSource) page.category.content;
				recentDataSource.addRecent(item);
			}
		}
	}

	/**
	 * Relies on tabs and pages having the same length and order, as addTabs builds them.
	 * previousPage is captured before the loop, so the listener gets the old page. An index out of
	 * range deactivates every page and leaves currentPage as it was.
	 */
	final void selectPage(int index) {
		CategoryPage previousPage = currentPage;

		for (int i = 0; i < tabs.size(); i++) {
			CategoryTab tab = (CategoryTab) tabs.get(i);
			boolean selected = i == index;
			tab.setSelected(selected);
			CategoryPage page = (CategoryPage) pages.get(i);
			page.setActive(selected);
			if (i == index) {
				currentPage = (CategoryPage) pages.get(i);
				if (selectionListener != null) {
					selectionListener.onPageChanged(currentPage, previousPage);
				}
			}
		}

	}

	private void addPages() {
		// One page per manager group, so filterCategories must already have run.
		for (EmoticonGroup group : EmoticonManager.getInstance().groups) {
			CategoryPage page = new CategoryPage(this.context, this, group);
			page.setListener(new PanelListener() {
				public void onClosed() {
					if (EmoticonPanel.this.listener != null) {
						EmoticonPanel.this.listener.onClosed();
					}
				}

				// The content argument is ignored; content is rebuilt from the item: its display
				// text for EMOJI and null for other types. The item is added to recent even when
				// no outer listener is set.
				public void onItemSelected(EmoticonType type, String content, Object meta) {
					EmoticonItem item = (EmoticonItem) meta;
					if (EmoticonPanel.this.listener != null) {
						String itemContent = "";
						if(item.getType()==EmoticonType.EMOJI){
							itemContent = item.getDisplayText();
						}else{
							itemContent = null;
						}
						EmoticonPanel.this.listener.onItemSelected(item.getType(), itemContent, item.getStickerMeta(context));
					}
					addToRecent(item);
				}
			});
			pages.add(page);
			RelativeLayout layout = page.getContainer();
			layout.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			pagesContainer.addView(layout);
		}
	}

	/**
	 * The tag given to each tab is its index i, which the click handler parses back into a page
	 * index.
	 */
	private void addTabs() {
		this.tabs.clear();

		for (int i = 0; i < this.pages.size(); i++) {
			CategoryTab tab = new CategoryTab(this.context, i,
					((CategoryPage) this.pages.get(i)).category);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EmoticonPanel.this.selectPage(Integer.parseInt(view.getTag()
							.toString()));
				}
			});
			this.tabs.add(tab);
			LinearLayout tabLayout = tab.getView();
			tabLayout.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT,
					1.0F));
			tabBar.addView(tabLayout);

			// A 1 dp vertical divider follows every tab, including the last one.
			ImageView lineView = new ImageView(context);
			lineView.setBackgroundColor(Color.parseColor("#cbcbcb"));
			LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
					EmoticonUtils.dpToPx(context, 1),
					ViewGroup.LayoutParams.MATCH_PARENT);
			lineView.setLayoutParams(lineLayoutParams);
			tabBar.addView(lineView);
		}
	}

	public ArrayList getPagesByType(EmoticonType type) {
		ArrayList result = new ArrayList();

		for (CategoryPage page : (ArrayList<CategoryPage>) pages) {
			if (page.getType() == type) {
				result.add(page);
			}
		}
		return result;
	}

	public void reloadSelected() {
		setSelectedPage(EmoticonManager.lastGroupPageIndex);
	}

	/**
	 * Stores the index in the static field first, because PageContainer.setPageVisible compares it
	 * with its group index when it restores the sub-page.
	 */
	public void setSelectedPage(int index) {
		EmoticonManager.lastGroupPageIndex = index;
		selectPage(EmoticonManager.lastGroupPageIndex);
	}

	public void setListener(PanelListener listener) {
		this.listener = listener;
	}

	public void setSelectionListener(PageChangeListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	/**
	 * Removes the listed types (a null list keeps all groups). It replaces the groups list on the
	 * EmoticonManager singleton, so the removal also holds for later users of the manager.
	 */
	public void filterCategories(ArrayList categories) {
		if (categories != null) {
			ArrayList realGroups = new ArrayList();

			for (EmoticonGroup group : EmoticonManager.getInstance().groups) {
				if (!categories.contains(group.typeInfo.getEmoticonType())) {
					realGroups.add(group);
				}
			}

			EmoticonManager.getInstance().groups = realGroups;
		}
	}

	/**
	 * Takes the tallest grid among non-empty pages (cell = screen width / columns, times rows),
	 * then adds the page-dot drawable height and 56 dp (45 dp tab bar + 1 dp line + 10 dp). For
	 * example, at 1080 px with 7 columns and 3 rows: 154 * 3 = 462 px, plus the extras.
	 */
	public int computeHeight() {
		int bottomTabHeight = 0;
		int calculatedHeight = 0;

		for (CategoryPage categoryPage : (ArrayList<CategoryPage>) this.pages) {
			if ((categoryPage.category.content.getEmoticons().size() > 0)) {
				int columnWidth = EmoticonUtils.getScreenWidth(this.context)
						/ categoryPage.category.typeInfo.getPageColumn();
				bottomTabHeight = Math.max(bottomTabHeight, columnWidth
						* categoryPage.category.typeInfo.getPageRow());
			}
		}

		calculatedHeight = bottomTabHeight
				+ context.getResources()
						.getDrawable(R.drawable.pagecontrol_points_normal)
						.getIntrinsicHeight()
				+ EmoticonUtils.dpToPx(this.context, 45 + 10 + 1);
		return calculatedHeight;
	}

	public View getView() {
		return this.rootLayout;
	}

}
