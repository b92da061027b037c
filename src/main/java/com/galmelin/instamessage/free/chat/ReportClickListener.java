/*
 * Handles a tap on the chat menu's report entry. It closes the menu, shows a list dialog of four
 * report reasons plus a cancel button, passes the dialog to the host's trackPersistentDialog, and
 * logs "report" as the menu choice.
 */
package com.galmelin.instamessage.free.chat;

import android.app.AlertDialog;
import android.view.View;

import com.galmelin.instafriends.R;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;

class ReportClickListener implements View.OnClickListener {
    final ChatMenu chatMenu;

    ReportClickListener(ChatMenu chatMenu) {
        this.chatMenu = chatMenu;
    }

    @Override
    public void onClick(View v) {
        if (!CommonUtils.isRapidCall()) {
            this.chatMenu.dismiss();
            // The order of the four items matters: ReportOptionListener sends the tapped index,
            // from 0 for abuse through 3 for sexual, as the report cause. Cancel is set as the
            // positive button and is handled by ReportCancelListener.
            AlertDialog dialog = (new AlertDialog.Builder(this.chatMenu.getContext())).setTitle(R.string.menu_chatslist_report_user).setItems(new String[]{this.chatMenu.getContext().getString(R.string.menu_chatslist_report_user_abuse), this.chatMenu.getContext().getString(R.string.menu_chatslist_report_user_violence), this.chatMenu.getContext().getString(R.string.menu_chatslist_report_user_spam), this.chatMenu.getContext().getString(R.string.menu_chatslist_report_user_sexual)}, new ReportOptionListener(this)).setPositiveButton(this.chatMenu.getContext().getString(R.string.cancel), new ReportCancelListener(this)).show();
            this.chatMenu.getHost().trackPersistentDialog(dialog);
            HashMap m = new HashMap();
            m.put("options", "report");
            AnalyticsAgent.getInstance().logEvent("ChatView_OPMenu_Options_Clicked", m);
        }
    }
}
