/*
 * Click handler that closes the sticker alert: it ends the introduction-closed event through
 * FlurryReporter, then dismisses the dialog panel with true passed to dismissPanel.
 */
package com.galmelin.instamessage.free.chat.sticker;

import android.view.View;

import com.galmelin.instamessage.free.account.FlurryReporter;

class StickerAlertCloseListener implements View.OnClickListener {

    private final StickerAlertDialog dialog;

    StickerAlertCloseListener(StickerAlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View arg0) {
        FlurryReporter.endEvent("Conversation_Sticker_Indroduct_Closed");

        this.dialog.dismissPanel(true);
    }
}
