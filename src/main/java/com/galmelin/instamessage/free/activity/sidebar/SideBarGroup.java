/*
 * Holds one sidebar section's header title and its rows.
 */
package com.galmelin.instamessage.free.activity.sidebar;

import java.util.ArrayList;

public class SideBarGroup {
    public String title;
	public ArrayList items = new ArrayList();
}
