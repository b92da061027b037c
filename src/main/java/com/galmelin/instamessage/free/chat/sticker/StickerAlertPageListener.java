package com.galmelin.instamessage.free.chat.sticker;

import android.support.v4.view.bm;

import com.galmelin.instamessage.free.account.FlurryReporter;

/**
 * Registered on the sticker alert's pager; only a(int) reports anything.
 */
class StickerAlertPageListener implements bm {

    private final StickerAlertDialog dialog;

    StickerAlertPageListener(StickerAlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void a(int arg0, float arg1, int arg2) {
    }

    @Override
    public void a(int state) {
        // Logs a slide event each time this callback fires; the other two callbacks do nothing.
        FlurryReporter.endEvent("Conversation_Sticker_Indroduct_Slide");
    }

    @Override
    public void b(int arg0) {
    }
}
