/*
 * Click handler used when the user is not premium: it ends the emoji sticker go-premium event
 * through FlurryReporter and passes the cell itself, as a panel, to PremiumGate.gatePremium.
 */
package com.galmelin.instamessage.free.chat.sticker;

import android.view.View;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.profile.PremiumGate;

class StickerDownloadGoPremiumListener implements View.OnClickListener {

    private final StickerDownloadCell cell;

    StickerDownloadGoPremiumListener(StickerDownloadCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View arg0) {
        FlurryReporter.endEvent("Keyboard_EmojiSticker_GoPremium_Clicked");

        PremiumGate.gatePremium(cell);
    }
}
