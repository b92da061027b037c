/*
 * Handles the cancel button of the report-reason dialog: it dismisses the dialog and logs "cancel"
 * as the chosen option.
 */
package com.galmelin.instamessage.free.chat;

import android.content.DialogInterface;

import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.util.CommonUtils;

import java.util.HashMap;

class ReportCancelListener implements DialogInterface.OnClickListener {
    final ReportClickListener reportClick;

    ReportCancelListener(ReportClickListener reportClick) {
        this.reportClick = reportClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // When isRapidCall() returns true, the dialog stays open and nothing is logged.
        if (!CommonUtils.isRapidCall()) {
            dialog.dismiss();
            HashMap m = new HashMap();
            m.put("options", "cancel");
            AnalyticsAgent.getInstance().logEvent("ChatView_Report_Options_Clicked", m);
        }
    }
}
