/*
 * Retries the media download for a private note whose photo is missing;
 * PrivateNoteCell.onMessageUpdated sets it on the failed icon. A tap swaps the failed icon for the
 * progress bar at once, then asks the connection manager to download the cell's current message.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galmelin.instamessage.free.chat.receive.ChatConnectionManager;

class RetryDownloadListener implements View.OnClickListener {
    final PrivateNoteCell cell;
    private final ImageView failedIcon;
    private final ProgressBar progressBar;

    RetryDownloadListener(PrivateNoteCell cell, ImageView failedIcon, ProgressBar progressBar) {
        this.cell = cell;
        this.failedIcon = failedIcon;
        this.progressBar = progressBar;
    }

    @Override
    public void onClick(View v) {
        failedIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        ChatConnectionManager.getInstance().downloadMediaMessage(cell.message);
    }
}
