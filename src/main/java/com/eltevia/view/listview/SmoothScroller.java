/*
 * Animates the owner layout's scrollY from fromY to toY along an accelerate-decelerate curve,
 * posting itself every 8 ms until the target is reached. Each frame also shrinks the header's
 * bottom margin from its starting value toward 0 and refreshes the pull progress. cancel stops the
 * loop by clearing running and removing pending posts.
 */
package com.eltevia.view.listview;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

final class SmoothScroller implements Runnable {

    private final int fromY;

    private final int toY;

    private final long duration;

    private final Interpolator interpolator;

    /**
     * Cleared by cancel or on completion; the owner reads it to see whether an animation is
     * active.
     */
    boolean running;

    private long startTime;

    private int currentY;

    private ScrollEndListener endListener;

    final PullRefreshLinearLayout owner;

    int startMargin;

    SmoothScroller(PullRefreshLinearLayout owner, int fromY, int toY, long duration,
            ScrollEndListener listener) {
        this.owner = owner;
        running = true;
        startTime = -1;
        // Stays -1 until the first computed frame; the first run only records startTime, and the
        // loop continues because currentY still differs from toY.
        currentY = -1;
        startMargin = 0;

        this.fromY = fromY;
        this.toY = toY;
        this.duration = duration;
        this.interpolator = new AccelerateDecelerateInterpolator();
        endListener = listener;
        // The header must exist and have LinearLayout params; its bottom margin at creation is
        // what the animation shrinks to 0.
        startMargin = ((LinearLayout.LayoutParams) owner.headerLayout.getLayoutParams()).bottomMargin;
    }

    void cancel() {
        running = false;
        owner.removeCallbacks(this);
    }

    @Override
    public void run() {

        /**
         * Only set startTime if this is the first time we're starting,
         * else actually calculate the Y delta
         */

        if (duration <= 0) {
            // A zero or negative duration jumps to the target in a single step.
            owner.scrollToOffset(0, toY);
        } else {
            if (-1 == startTime) {
                startTime = System.currentTimeMillis();
            } else {

                // Elapsed time normalized to the range 0..1000
                long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / duration;
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

                // With duration 250 and 125 ms elapsed, normalizedTime is 500 and the curve gives
                // 0.5, so a move from -180 to 0 yields deltaY -90 and currentY -90.
                final int deltaY = Math
                        .round((fromY - toY) * interpolator.getInterpolation(normalizedTime / 1000f));
                currentY = fromY - deltaY;

                owner.scrollToOffset(0, currentY);
                owner.updatePullProgress();

                // The margin falls along the same curve: a starting margin of 40 is 20 at the
                // midpoint and 0 at the end.
                float pullHeight = startMargin * (1 - interpolator.getInterpolation(normalizedTime / 1000f));
                int offset = (int) pullHeight;
                owner.setHeaderBottomMargin(offset);
            }

            // If we're not at the target Y, keep going...
            if (running && toY != currentY) {
                // Post this Runnable again for the next draw
                owner.postDelayed(this, 8);
            } else {
                running = false;
                if (null != endListener) {
                    endListener.onScrollEnd();
                }
            }
        }
    }
}
