/*
 * Ends a pop transition: when the tab bar's slide-out animation finishes, the given group is set
 * to GONE so it stays hidden afterwards; the start and repeat callbacks do nothing.
 */
package com.eltevia.navigation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

class PopEndListener implements Animation.AnimationListener {

    final PageStack owner;

    private final ViewGroup group;

    PopEndListener(PageStack owner, ViewGroup group) {
        this.owner = owner;
        this.group = group;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        group.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
