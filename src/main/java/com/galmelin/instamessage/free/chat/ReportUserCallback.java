/*
 * Handles the report request's response. On either outcome it clears the menu's pending request,
 * removes the progress panel, logs the result with both user ids, and shows a long toast.
 */
package com.galmelin.instamessage.free.chat;

import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.network.ResponseListener;

import java.util.HashMap;

class ReportUserCallback implements ResponseListener {

    final ChatMenu chatMenu;

    ReportUserCallback(ChatMenu chatMenu) {
        this.chatMenu = chatMenu;
    }

    /**
     * Logs "Success" or "Fail" together with the current account's id and the reported user's id.
     */
    private void sendReportResult(String result) {
        HashMap m = new HashMap();
        m.put("result", result);
        m.put("mUid", AccountManager.getInstagramId());
        m.put("eUid", this.chatMenu.chat.chatData.attributes.uid);
        AnalyticsAgent.getInstance().logEvent("ChatView_Report_Result", m);
    }

    @Override
    public void onFail(int code, boolean canceled, String message) {
        // Clearing pendingRequest allows another block or report from the same menu.
        this.chatMenu.pendingRequest = null;
        this.chatMenu.hideProgress();
        this.sendReportResult("Fail");
        Toast.makeText(this.chatMenu.getContext(), R.string.report_user_fail, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(Object response) {
        this.chatMenu.pendingRequest = null;
        this.chatMenu.hideProgress();
        this.sendReportResult("Success");
        Toast.makeText(this.chatMenu.getContext(), R.string.report_user_ok, Toast.LENGTH_LONG).show();
    }
}
