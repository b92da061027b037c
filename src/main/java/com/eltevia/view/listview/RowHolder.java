/*
 * One multi-column row: cell views, their LinearLayout, optional extra view.
 */
package com.eltevia.view.listview;

import android.view.View;
import android.widget.LinearLayout;

class RowHolder{
	 View[] items;
	 LinearLayout container;
	 View extraView;
}
