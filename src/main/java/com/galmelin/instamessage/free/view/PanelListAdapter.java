/*
 * Backs a list with items whose rows are ViewWrapper instances of a given class, created
 * reflectively with the owning Panel. getView creates a wrapper only when no view is being
 * recycled, keeps it in createdItems and sets it as its view's tag, then binds it to the item at
 * the requested position. The same wrappers serve position lookup and bulk release. Each new
 * wrapper receives itemHost as its displayOptions.
 */
package com.galmelin.instamessage.free.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.eltevia.navigation.Panel;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.ViewWrapper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

@Deprecated
public class PanelListAdapter extends BaseAdapter {
	protected final ArrayList createdItems = new ArrayList();
	protected final ArrayList items;
	protected final Class itemClass;

	protected final Panel panel;

	public PanelListAdapter(Panel panel, ArrayList items, Class itemClass) {
		this.panel = panel;
		this.items = items;
		this.itemClass = itemClass;
	}

	public Context getContext() {
		return panel.getContext();
	}

	// instantiates itemClass through its (Panel) constructor
	protected ViewWrapper createItem(int position) {
		ViewWrapper result = null;
		try {
			Constructor constructor = itemClass.getConstructor(new Class[] { Panel.class });
			if (constructor != null)
				result = (ViewWrapper) constructor.newInstance(new Object[] { panel });
		} catch (Exception e) {
		}
		// Any failure, such as the class having no public (Panel) constructor, falls back to a
		// plain ViewWrapper so the list still gets a view.
		if (result == null) {
			CommonUtils.assertDebug("Can't create constructor " + itemClass.toString() + "(Panel panel)");
			result = new ViewWrapper(panel);
		}
		return result;
	}

	protected NetworkRequestQueue itemHost;

	public void setItemHost(NetworkRequestQueue itemHost) {
		this.itemHost = itemHost;
	}

	/**
	 * Linear search by the position each wrapper was last bound to. It returns the first match, or
	 * null if none matches.
	 */
	public ViewWrapper getViewByPosition(int position) {
		for (ViewWrapper vw : (ArrayList<ViewWrapper>)createdItems) {
			if (vw.positionY == position) {
				return vw;
			}
		}

        return null;

    }

	public void releaseAll()
	{
		ArrayList<ViewWrapper> switechedItems = getCreatedItems();
		for (ViewWrapper vw : switechedItems) {
            vw.release();
		}
	}

	public ArrayList getCreatedItems()
	{
		return createdItems;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		// An out-of-range position yields null, which getView passes on to setTag.
		return (position >= 0) && (position < items.size()) ? items.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewWrapper item = null;
		if (convertView == null) {
			item = createItem(position);
			item.positionY = position;
			item.displayOptions = this.itemHost;
			createdItems.add(item);
			convertView = item.getView();
			convertView.setTag(item);
		} else {
			item = (ViewWrapper) convertView.getTag();
			// A recycled view keeps its wrapper and gets only its new position here.
			// displayOptions stays as it was set at creation.
			item.positionY = position;
		}
		if (item != null) {
			item.setTag(getItem(position));
		}
		return convertView;
	}
}
