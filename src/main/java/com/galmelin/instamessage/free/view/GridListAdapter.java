/*
 * Lays out a flat item list as a grid inside a ListView. Each list row is a horizontal
 * LinearLayout holding columnCount item views created through the inherited createItem. getCount
 * reports rows rather than items. getView builds a row once and then rebinds its cells to the
 * items of the requested row, keeping the row index and cells in a GridRowHolder set as the row
 * view's tag. getViewByPosition and getCreatedItems find item wrappers by walking the ListView's
 * currently attached row views, not the inherited createdItems list.
 */
package com.galmelin.instamessage.free.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eltevia.navigation.Panel;
import com.eltevia.view.ViewWrapper;

import java.util.ArrayList;

@Deprecated
public class GridListAdapter extends PanelListAdapter {
	protected final int columnCount;
	protected final int itemWidth;
	protected final int itemHeight;
	protected final int itemSpacing;
	protected final int bottomPadding;
	protected final ListView listView;

	public GridListAdapter(Panel panel, ListView listView, ArrayList items, Class itemClass, int columnCount, int itemWidth, int itemHeight,
			int itemSpacing, int bottomPadding) {
		super(panel, items, itemClass);
		this.listView = listView;
		this.columnCount = columnCount;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		this.itemSpacing = itemSpacing;
		this.bottomPadding = bottomPadding;
	}

	public ViewWrapper getViewByPosition(int position) {
		ViewWrapper result = null;

		// Maps a flat item position to its row: position 7 with 3 columns is row 2, and the cell
		// index below is 7 % 3 = 1. Null is returned when that row is not currently attached to
		// the list.
		int row = position / columnCount;
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			Object tag = child.getTag();
			if ((tag instanceof GridRowHolder)) {
				GridRowHolder rowHolder = (GridRowHolder) tag;
				if (rowHolder.row == row) {
					View view = rowHolder.cells[(position % columnCount)];
					result = (ViewWrapper) view.getTag();
					break;
				}
			}
		}
		return result;
	}

	public ArrayList getCreatedItems() {
		ArrayList result = new ArrayList();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			Object tag = child.getTag();
			if ((tag instanceof GridRowHolder)) {
				GridRowHolder rowHolder = (GridRowHolder) tag;
				for (int j = 0; j < columnCount; j++) {
					View view = rowHolder.cells[j];
					ViewWrapper vw = (ViewWrapper) view.getTag();
					// Trailing cells of the last row are kept but hidden, and their positionY is
					// at or past items.size(), so they are left out.
					if (vw.positionY < items.size()) {
						result.add(vw);
					}
				}
			}
		}
		return result;
	}

	public int getCount() {
		// Rounds up: 7 items in 3 columns give 7 / 3 + 1 = 3 rows, while 6 items give exactly 2.
		return items.size() % columnCount == 0 ? items.size() / columnCount : items.size() / columnCount + 1;
	}

	// each list row holds columnCount cells
	public View getView(int position, View convertView, ViewGroup parent) {
		GridRowHolder rowHolder = null;
		if (convertView == null) {
			rowHolder = new GridRowHolder(this);
		} else {
			rowHolder = (GridRowHolder) convertView.getTag();
		}

		// A new row gets a cell for every column, including indices past the end of the list.
		// Later calls reuse these cells and only rebind them in the loop below.
		if (convertView == null) {
			LinearLayout ll = new LinearLayout(panel.getContext());
			convertView = ll;

			// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, and background color -1 is
			// opaque white.
			AbsListView.LayoutParams llParams = new AbsListView.LayoutParams(-1, -2);

			ll.setBackgroundColor(-1);
			ll.setLayoutParams(llParams);
			// The left padding plus each cell's right margin of itemSpacing give equal gaps
			// before, between and after the cells.
			ll.setPadding(itemSpacing, 0, 0, bottomPadding);
			rowHolder.cells = new View[columnCount];
			int i;
			for (i = 0; i < columnCount; i++) {
				int index = position * columnCount + i;
				ViewWrapper item = createItem(index);
				item.positionY = index;
				rowHolder.cells[i] = item.getView();
				rowHolder.cells[i].setTag(item);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
				params.setMargins(0, 0, itemSpacing, 0);
				ll.addView(rowHolder.cells[i], params);
			}
			convertView.setTag(rowHolder);
		}

		// Recorded so getViewByPosition can match a recycled row view to the row it now shows.
		rowHolder.row = position;
		for (int i = 0; i < columnCount; i++) {
			int index = position * columnCount + i;
			View cell = rowHolder.cells[i];
			if (index < items.size()) {
				cell.setVisibility(View.VISIBLE);
				ViewWrapper item = (ViewWrapper) cell.getTag();
				item.positionY = (position * columnCount + i);
				item.displayOptions = this.itemHost;
				if (item != null) {
					item.setTag(getItem(index));
				}
			} else {
				// Cells past the last item are INVISIBLE rather than GONE, so they still take
				// their width and the other cells stay aligned to the columns.
				cell.setVisibility(View.INVISIBLE);
				((ViewWrapper) cell.getTag()).positionY = index;
			}
		}
		return convertView;
	}
}
