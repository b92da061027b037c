/*
 * Receives the outcome of one sticker file download and logs it as a Success or Fail result
 * parameter on the same event name. It reaches the cell through the click listener that created
 * it.
 */
package com.galmelin.instamessage.free.chat.sticker;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.eltevia.network.ResponseListener;

import java.util.HashMap;
import java.util.Map;

class StickerDownloadResultListener implements ResponseListener {

    private final StickerDownloadClickListener listener;

    StickerDownloadResultListener(StickerDownloadClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFail(int id, boolean retry, String responseMessage) {
        Map parameters = new HashMap();
        parameters.put("Result", "Fail");
        FlurryReporter.logEvent("Keyboard_EmojiSticker_StickerDownload_Clicked", parameters);

        // Re-reads the queue state so the button reflects the failed attempt.
        this.listener.cell.updateDownloadButton();
    }

    @Override
    public void onSuccess(Object jsonResponse) {
        Map parameters = new HashMap();
        parameters.put("Result", "Success");
        FlurryReporter.logEvent("Keyboard_EmojiSticker_StickerDownload_Clicked", parameters);

        // Registers the downloaded zip path under the sticker name, then reloads the selected
        // keyboard page so it is rebuilt with the added emoticon.
        this.listener.cell.sticker.addEmoticon(this.listener.cell.stickerName, StickerDownloader.getInstance().getLocalPath(this.listener.cell.stickerName));
        this.listener.cell.sticker.panel.reloadSelected();
    }
}
