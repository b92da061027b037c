/*
 * Draws a pill-shaped horizontal progress bar. The view is clipped to a rounded rectangle whose
 * corner radius is half its height and filled with backColor, then a foreColor bar from the left
 * covers progressPercent of the width. setProgressPercent clamps its value to 0 through 100 and
 * redraws. The color setters do not invalidate, so a color change appears on the next draw.
 */
package com.galmelin.instamessage.free.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class RoundRectangleProgressView extends View {
	private float progressPercent = 0;
	private int foreColor = 0xff0000ff;
	/**
	 * Defaults to 0, a fully transparent color, until set.
	 */
	private int backColor;
	private Paint paint = new Paint();
	private Path clipPath = new Path();
	
	public RoundRectangleProgressView(Context context) {
		super(context);
        setupLayer();
	}

	public RoundRectangleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
        setupLayer();
	}

	public RoundRectangleProgressView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
        setupLayer();
	}

    // Path clipping needs a software layer
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupLayer() {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             setLayerType(View.LAYER_TYPE_SOFTWARE, null);
         }
     }

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		clipPath.reset();
		// A radius of half the height makes the ends full semicircles, so a view 40 px high gets
		// radius 20.
		clipPath.addRoundRect(new RectF(0,0, w,h), h / 2, h / 2, Path.Direction.CW);
		canvas.clipPath(clipPath);
		paint.setColor(backColor);
		canvas.drawRect(0, 0, w, h, paint);
		paint.setColor(foreColor);
		// The fill is proportional to the width: 37.5 percent of a 200 px view is 75 px.
		canvas.drawRect(0, 0, w * progressPercent / 100, h, paint);
		super.onDraw(canvas);
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}

	public void setForeColor(int foreColor) {
		this.foreColor = foreColor;
	}

	public void setProgressPercent(float progressPercent) {
		if (progressPercent < 0)
			progressPercent = 0;
		else if (progressPercent > 100)
			progressPercent = 100;
		this.progressPercent = progressPercent;
		invalidate();
	}
}
