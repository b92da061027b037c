/*
 * Starts the sticker download with a result listener tied to this click listener, then refreshes
 * the cell; calling it after submit lets the cell see the newly queued request.
 */
package com.galmelin.instamessage.free.chat.sticker;

import android.view.View;

class StickerDownloadClickListener implements View.OnClickListener {

    final StickerDownloadCell cell;

    StickerDownloadClickListener(StickerDownloadCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        StickerDownloader.getInstance().download(this.cell.stickerName, new StickerDownloadResultListener(this));
        this.cell.updateDownloadButton();
    }
}
