/*
 * Callbacks for a one-time tip overlay: its lifecycle steps and the point where its content is
 * placed.
 */
package com.galmelin.instamessage.free.like;

import android.graphics.Point;

public interface TipListener {
	public void onPrepare();
	public void onShown();
	public void onDismissed();
	public Point getAnchorPoint();
}
