/*
 * Click handler for the alert's go-premium button: it dismisses the dialog, reports the click, and
 * sends the user through PremiumGate with the main tabs controller.
 */
package com.galmelin.instamessage.free.chat.sticker;

import android.view.View;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.profile.PremiumGate;

class StickerAlertGoPremiumListener implements View.OnClickListener {

    private final StickerAlertDialog dialog;

    StickerAlertGoPremiumListener(StickerAlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View arg0) {
        this.dialog.dismissPanel(false);

        // The dialog's context must be a MainActivity; any other context throws ClassCastException
        // here.
        MainTabsController mainTabsController = ((MainActivity) this.dialog.getContext()).getMainTabs();

        FlurryReporter.endEvent("Conversation_Sticker_Indroduct_GoPremium_Clicked");

        PremiumGate.gatePremium(mainTabsController);
    }
}
