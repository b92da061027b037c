/*
 * Runs 300 ms after animateHeader. It moves the list down by the header's height over 500 ms while
 * the header slides in over the same 500 ms.
 */
package com.galmelin.instamessage.free.explore;

import com.eltevia.view.Gravity;
import com.eltevia.view.OffsetType;
import com.eltevia.view.ViewAnimator;

class DelayedShowRunnable implements Runnable {

    final ExploreListPage owner;

    DelayedShowRunnable(ExploreListPage owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ViewAnimator animator = new ViewAnimator(owner.listView, 500);
        animator.setOffsetY(owner.refreshHeader.adHeight, Gravity.ORIGIN, OffsetType.RELATIVE);
        // When the shift ends, ShowAnimationListener sets the list's params back to full width and
        // height.
        animator.setListener(new ShowAnimationListener(this));

        owner.host.addViewHandler(animator);
        owner.refreshHeader.slideIn(500);
    }
}
