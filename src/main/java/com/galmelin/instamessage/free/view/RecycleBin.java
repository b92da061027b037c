/*
 * Holds detached item views of a HorizontalListView for reuse, with one scrap list per adapter
 * view type. setViewTypeCount must run before any other call because it creates the lists. With a
 * single type, the code uses currentScrapViews directly. addScrapView files a view under the
 * viewType of its ListLayoutParams and notifies the listener. getScrapView pops the most recently
 * added view of a position's type. clear removes every scrap view from the list as a detached
 * child.
 */
package com.galmelin.instamessage.free.view;

import android.view.View;
import android.widget.AdapterView;

import com.tormerio.util.Logger;

import java.util.ArrayList;

class RecycleBin
{
	final HorizontalListView listView;
	OnScrapViewAddedListener listener;
	private ArrayList[] scrapViews;
	private int viewTypeCount;
	private ArrayList currentScrapViews;

	RecycleBin(HorizontalListView listView)
	{
		this.listView = listView;
	}

	void clear()
	{
		if(viewTypeCount == 1)
		{
			ArrayList scrap = currentScrapViews;
			final int scrapCount = scrap.size();
			for(int j=0; j<scrapCount; j++)
			{
				// Removing from the end keeps each removal cheap and leaves the remaining indices
				// unshifted.
				View victim = (View)scrap.remove(scrapCount - 1 - j);
				listView.removeDetachedView(victim, false);
				Logger.verbose("ihslog", "remove scrap view");
			}
		}else
		{
			final int typeCount = viewTypeCount;
			for(int i=0; i<typeCount; i++)
			{
				ArrayList scrap = scrapViews[i];
				final int scrapCount = scrap.size();
				for(int j=0; j<scrapCount; j++)
				{
					View victim = (View)scrap.remove(scrapCount - 1 - j);
					listView.removeDetachedView(victim, false);
				}
			}
		}
	}

	public void setViewTypeCount(int viewTypeCount)
	{
		if(viewTypeCount < 1)
			throw new IllegalArgumentException("Can't have a viewTypeCount < 1");

		ArrayList[] scrapViews = new ArrayList[viewTypeCount];
		for(int i=0; i<viewTypeCount; i++)
			scrapViews[i] = new ArrayList();

		this.viewTypeCount = viewTypeCount;
		currentScrapViews = scrapViews[0];
		this.scrapViews = scrapViews;
	}

	void addScrapView(View scrap)
	{
		Logger.verbose("ihscyc", "addScrapView");
		// A view with no layout params is neither kept nor detached, and any other params must be
		// ListLayoutParams or the cast throws.
		ListLayoutParams lp = (ListLayoutParams)scrap.getLayoutParams();
		if(lp != null)
		{
			int viewType = lp.viewType;
			// Negative types are never kept. Headers and footers are left to their owner, and any
			// other such view is detached from the list for good.
			if(!shouldRecycleViewType(viewType))
			{
				if(viewType != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER)
				{
					listView.removeDetachedView(scrap, false);
				}
				return;
			}
			if(viewTypeCount == 1)
			{
				currentScrapViews.add(scrap);
			}else
			{
				// viewType must be below viewTypeCount, or the array access throws.
				scrapViews[viewType].add(scrap);
			}
			if (this.listener != null) {
				this.listener.onScrapViewAdded(scrap);
			}
		}
	}

	public boolean shouldRecycleViewType(int viewType)
	{
		return viewType >= 0;
	}
	View getScrapView(int position)
	{
		Logger.verbose("ihscyc", "getScrapView");
		if(viewTypeCount == 1)
		{
			ArrayList list = currentScrapViews;
			int size = list.size();
			if(size > 0)
			{
				// Last in, first out: the view scrapped most recently is reused first.
				View view = (View)list.remove(size - 1);
				return view;
			}
		}else
		{
			// A type outside 0 to count minus 1 gets no scrap view, so null is returned and the
			// caller must create a view.
			int whichScrap = listView.adapter.getItemViewType(position);
			if(whichScrap >= 0 && whichScrap < scrapViews.length)
			{
				ArrayList list = scrapViews[whichScrap];
				int size = list.size();
				if(size > 0)
				{
					View view = (View)list.remove(size - 1);
					return view;
				}
			}
		}
		return null;
	}
}
