/*
 * Builds 400 ms accelerate-decelerate translate animations, with offsets in pixels from the view's
 * own position, for sliding panels vertically or horizontally. It also switches between two
 * panels.
 */
package com.eltevia.navigation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

    static Animation slideVertical(int from, int to) {
        return translate(0, 0, from, to);
    }

    static Animation translate(int fromX, int toX, int fromY, int toY) {
        TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(400);
        return animation;
    }


    /**
     * Runs fromPanel's hide transition with no animation while restoring toPanel, then swaps their
     * visibility.
     */
    public static void switchPanel(Panel fromPanel, Panel toPanel, PresentStyle animation, int layoutHeight, Runnable runnable) {
        fromPanel.showWithAnimation(toPanel, null, runnable);
        fromPanel.setInvisible();
        toPanel.setVisible();
    }

    static Animation slideHorizontal(int from, int to) {
        return translate(from, to, 0, 0);
    }

}
