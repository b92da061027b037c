/*
 * Submits a report when a reason is picked from the report dialog, then dismisses the dialog and
 * logs the picked index.
 */
package com.galmelin.instamessage.free.chat;

import android.content.DialogInterface;

import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;

import org.json.JSONArray;

class ReportOptionListener implements DialogInterface.OnClickListener {
    final ReportClickListener reportClick;

    ReportOptionListener(ReportClickListener reportClick) {
        this.reportClick = reportClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!CommonUtils.isRapidCall()) {
            // The chat page's text messages are collected as JSON and sent along with the report.
            JSONArray msgArray = this.reportClick.chatMenu.chat.collectTextMessagesJson();
            // which is the item's index in the list, so the cause is "0" to "3"; submitReport does
            // nothing while another request is pending.
            this.reportClick.chatMenu.submitReport(String.valueOf(which), msgArray);
            dialog.dismiss();
            HashMap m = new HashMap();
            m.put("options", String.valueOf(which));
            AnalyticsAgent.getInstance().logEvent("ChatView_Report_Options_Clicked", m);
        }
    }
}
