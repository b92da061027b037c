/*
 * Callback receiving a position's old and new value.
 */
package com.eltevia.view.listview;

public interface OnPositionChangeListener{
	public abstract void onPositionChanged(int old, int newPosition);
}
