/*
 * Handles a tap on a failed section's refresh icon. It switches the view to its spinner, asks the
 * page to fetch that position again, then calls onRetryStarted.
 */
package com.galmelin.instamessage.free.explore;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    final ExploreListPage owner;

    private final View progressView;
    private final View refreshIcon;
    private final View messageView;
    private final int position;

    RetryClickListener(ExploreListPage owner, View progressView, View refreshIcon, View messageView, int position) {
        this.owner = owner;
        this.progressView = progressView;
        this.refreshIcon = refreshIcon;
        this.messageView = messageView;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        this.progressView.setVisibility(View.VISIBLE);
        this.refreshIcon.setVisibility(View.INVISIBLE);
        this.messageView.setVisibility(View.INVISIBLE);

        // RetryStateRunnable gets the same three views, so when fetchData runs that callback the
        // icon and message come back and the spinner hides.
        this.owner.fetchData(position, new RetryStateRunnable(this, progressView, refreshIcon, messageView));
        this.owner.onRetryStarted(position);
    }
}
