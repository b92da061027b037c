/*
 * Scroller that scales the duration of every startScroll by a settable factor, 0.5 by default, so
 * a requested 600 ms scroll runs in 300 ms.
 */
package com.galmelin.instamessage.free.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.tormerio.util.Logger;

public class ScaledScroller extends Scroller {
	private double scaleFactor = 0.5;

	public ScaledScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}
	
	public void setScaleFactor(double sc)
	{
		// Values above 1 slow scrolls down and values below 1 speed them up, and the scaled
		// duration is truncated to an int.
		scaleFactor = sc;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy,
			int duration) {
		// the requested duration is scaled by scaleFactor
		super.startScroll(startX, startY, dx, dy, (int) (duration * scaleFactor));
		Logger.debug("ihspager", "startX=" + startX + " " + "dx=" + dx + " " + "duration=" + duration);
	}

}
