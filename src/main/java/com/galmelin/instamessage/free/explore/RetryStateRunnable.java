/*
 * Undoes RetryClickListener's loading look on a failed section. It hides the spinner and shows the
 * refresh icon and message again. It acts on the same views the click changed and runs whenever
 * the page's fetchData calls its final callback.
 */
package com.galmelin.instamessage.free.explore;

import android.view.View;

class RetryStateRunnable implements Runnable {

    final RetryClickListener owner;

    private final View progressView;
    private final View refreshIcon;
    private final View messageView;

    RetryStateRunnable(RetryClickListener owner, View progressView, View refreshIcon, View messageView) {
        this.owner = owner;
        this.progressView = progressView;
        this.refreshIcon = refreshIcon;
        this.messageView = messageView;
    }

    @Override
    public void run() {
        progressView.setVisibility(View.INVISIBLE);
        refreshIcon.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
    }
}
