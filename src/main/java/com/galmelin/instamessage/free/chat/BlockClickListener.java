/*
 * Handles a tap on the chat menu's block entry: it closes the menu, shows an alert dialog that
 * carries a BlockDialogRunnable, hands that dialog to the host's trackPersistentDialog, and logs
 * "block" as the chosen menu option.
 */
package com.galmelin.instamessage.free.chat;

import android.app.AlertDialog;
import android.view.View;

import com.galmelin.instafriends.R;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;

class BlockClickListener implements View.OnClickListener {
    final ChatMenu chatMenu;

    BlockClickListener(ChatMenu chatMenu) {
        this.chatMenu = chatMenu;
    }

    @Override
    public void onClick(View v) {
        // When isRapidCall() returns true the whole click is ignored, so no dialog is shown and no
        // event is logged.
        if (!CommonUtils.isRapidCall()) {
            this.chatMenu.dismiss();
            AlertDialog dialog = this.chatMenu.getHost().showAlertDialog(0, R.string.block_user_content, R.string.block_cancel, R.string.block_confirm, null, new BlockDialogRunnable(this), null);
            this.chatMenu.getHost().trackPersistentDialog(dialog);
            HashMap m = new HashMap();
            m.put("options", "block");
            AnalyticsAgent.getInstance().logEvent("ChatView_OPMenu_Options_Clicked", m);
        }
    }
}
