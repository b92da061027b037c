/*
 * Row tag holding panels cached by class, the visible panel, and the last bound position.
 */
package com.eltevia.view.listview;

import java.util.HashMap;

import com.eltevia.view.ViewWrapper;

class ItemTag{
	ViewWrapper current;
	final HashMap panelsByClass=new HashMap();
	int group;
	int child;
	public ItemTag(){
		group=-1;
		child=-1;
	}
}
