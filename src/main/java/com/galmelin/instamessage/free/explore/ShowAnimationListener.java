/*
 * Runs when DelayedShowRunnable's slide ends, whatever the finished flag says. It sets width and
 * height to MATCH_PARENT on the list's existing params, so other settings on them are kept, unlike
 * in ResetLayoutListener.
 */
package com.galmelin.instamessage.free.explore;

import android.view.ViewGroup;

import com.eltevia.view.FinishListener;

class ShowAnimationListener implements FinishListener {

    final DelayedShowRunnable owner;

    ShowAnimationListener(DelayedShowRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onFinished(boolean finished) {
        ViewGroup.LayoutParams layoutParams = owner.owner.listView.getLayoutParams();
        layoutParams.height = -1;
        layoutParams.width = -1;
        owner.owner.listView.setLayoutParams(layoutParams);
    }
}
