/*
 * Draws a circular progress ring in the top-left square of the view, with a side equal to the
 * smaller of width and height. Each setter stores its value and invalidates, so the next onDraw
 * paints the filled disc, the ring track and the progress arc in that order with one shared Paint.
 */
package com.eltevia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress indicator: a filled disc (view back colour), a ring track (bar back colour)
 * and an arc from 12 o'clock over the sweep angle (bar fore colour).
 */
public class CircularProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int viewBackColor = Color.TRANSPARENT;
    private int barBackColor = Color.TRANSPARENT;
    private int barForeColor = Color.BLUE;
    private int barWidth = 4;
    /**
     * Degrees from the top; positive values go clockwise, so 90 ends at 3 o'clock and 360 closes
     * the ring.
     */
    private float sweepAngle;

    public CircularProgressBar(Context context) {
        super(context);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewBackColor(int color) {
        viewBackColor = color;
        invalidate();
    }

    public void setBarBackColor(int color) {
        barBackColor = color;
        invalidate();
    }

    public void setBarForeColor(int color) {
        barForeColor = color;
        invalidate();
    }

    public void setBarWidth(int width) {
        barWidth = width;
        invalidate();
    }

    public void setSweepAngle(float angle) {
        sweepAngle = angle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float half = barWidth / 2f;
        // The oval is inset by half the stroke so the stroke stays inside the view; for example,
        // size 100 and width 4 give bounds from 2 to 98.
        bounds.set(half, half, size - half, size - half);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(viewBackColor);
        canvas.drawOval(bounds, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(barWidth);
        paint.setColor(barBackColor);
        canvas.drawOval(bounds, paint);
        paint.setColor(barForeColor);
        // Starting at -90 degrees puts the arc's start at 12 o'clock; useCenter false draws just
        // the arc, not a wedge.
        canvas.drawArc(bounds, -90f, sweepAngle, false, paint);
    }
}
