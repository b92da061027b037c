/*
 * Handles taps on an EmoticonCell's sticker views according to the tapped view's download state.
 * The sticker data is rebuilt from the cell's current message on every tap.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.view.View;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.chat.sticker.StickerAlertDialog;
import com.tormerio.emoticon.view.EmoticonProperties;
import com.tormerio.emoticon.view.DownloadStatus;
import com.tormerio.emoticon.keyboard.StickerView;

import java.util.Map;

class StickerClickListener implements View.OnClickListener {
    final EmoticonCell cell;

    StickerClickListener(EmoticonCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        final StickerView sticker = (StickerView) v;
        EmoticonProperties data = new EmoticonProperties((Map) cell.message.getFiles().get(0));
        // A failed sticker records the reload event, then is downloaded again from the data in the
        // message's first file map.
        if (sticker.getStatus() == DownloadStatus.DownloadFailure) {
            FlurryReporter.endEvent("Conversation_Sticker_Received_Reload_Clicked");
            sticker.downloadSticker(data);
        } else if (sticker.getStatus() == DownloadStatus.DownloadSuccess && !AccountManager.getProfile().isPremium()) {
            cell.chatActivity.hideEmoticonKeyboard(false);
            cell.chatActivity.controlBar.hideKeyboard();
            StickerAlertDialog stickerAlert = new StickerAlertDialog(cell.context);
            FlurryReporter.endEvent("Conversation_Sticker_Indroduct_Show");
            stickerAlert.show();
        }
    }
}
