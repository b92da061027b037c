package com.tormerio.emoticon.view;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Fires the listener at touch down, again after delayMillis, then every intervalMillis until UP or
 * CANCEL. With 500 and 100, clicks fire at 0, 500, 600 and 700 ms.
 */
public class RepeatTouchListener implements View.OnTouchListener {
    Handler handler;
    final View.OnClickListener listener;
    final int intervalMillis;
    View view;
    private int delayMillis;

    /**
     * @param delayMillis    the duration in milliseconds between the first
     *                       touch and first repeat
     * @param intervalMillis the duration in milliseconds between successive
     *                       repeats
     * @param listener       the OnClickListener, that will be called
     *                       periodically
     */
    public RepeatTouchListener(int delayMillis, int intervalMillis, View.OnClickListener listener) {
        // The Handler binds to the constructing thread's Looper, so build this on the UI thread.
        // Repeats run there.
        this.handler = new Handler();
        if (listener == null)
            throw new IllegalArgumentException("null runnable");
        if (delayMillis < 0 || intervalMillis < 0)
            throw new IllegalArgumentException("negative interval");

        this.delayMillis = delayMillis;
        this.intervalMillis = intervalMillis;
        this.listener = listener;
    }

    /**
     * It schedules the next run before clicking, so the loop keeps going until removeCallbacks is
     * called.
     */
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // listen for the next "click"
            handler.postDelayed(this, intervalMillis);
            // simulate a click
            listener.onClick(view);
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // start sending "clicks"
                handler.removeCallbacks(repeatRunnable);
                // Earlier callbacks were removed just above, so a second DOWN never starts a
                // second chain.
                handler.postDelayed(repeatRunnable, delayMillis);
                // Kept for the repeat runnable and cleared on UP and CANCEL.
                view = v;

                // perform the first click
                listener.onClick(v);

                break;
            case MotionEvent.ACTION_UP:
                // stop sending "clicks"
                handler.removeCallbacks(repeatRunnable);
                view = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                // stop sending "clicks"
                handler.removeCallbacks(repeatRunnable);
                view = null;
                break;
        }
        return false;
    }
}
