/*
 * Tag for a grid row view, holding its current row index and its cells in column order.
 */
package com.galmelin.instamessage.free.view;

import android.view.View;

class GridRowHolder {
	int row;
	View[] cells;
	final GridListAdapter owner;

	GridRowHolder(GridListAdapter owner) {
		this.owner = owner;
	}
}
