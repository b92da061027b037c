/*
 * A PageStack whose header style is fixed: background color 0xff8F45D5, the selector_back icon and
 * a white title at size 20. getContainerGroup builds a new PanelStyle for each instance.
 */
package com.galmelin.instamessage.free.activity;

import android.content.Context;
import android.graphics.Color;

import com.galmelin.instafriends.R;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.PanelStyle;

public class ToolbarHeader extends PageStack {

	public ToolbarHeader(Context context, Panel panel) {
		super(context, panel, getContainerGroup());
	}
	
    private static PanelStyle getContainerGroup() {
		PanelStyle group = new PanelStyle();
		group.setHeaderBackgroundColor(0xff8F45D5);
		group.setIconResource(R.drawable.selector_back);
		group.setTitleTextColor(Color.WHITE);
		group.setTitleTextSize(20);
		return group;
	}
	
}
