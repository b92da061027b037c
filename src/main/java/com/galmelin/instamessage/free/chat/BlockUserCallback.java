/*
 * Receives the result of the block-user request started by ChatMenu.runPendingActions, then
 * updates the menu and shows a short toast.
 */
package com.galmelin.instamessage.free.chat;

import android.widget.Toast;

import com.galmelin.instafriends.R;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.network.ResponseListener;

import java.util.HashMap;
import java.util.Map;

class BlockUserCallback implements ResponseListener {

    final ChatMenu chatMenu;

    BlockUserCallback(ChatMenu chatMenu) {
        this.chatMenu = chatMenu;
    }

    @Override
    public void onFail(int code, boolean canceled, String message) {
        // Clearing pendingRequest lets runPendingActions or submitReport start a new request,
        // since both start one only while it is null.
        this.chatMenu.pendingRequest = null;
        this.chatMenu.hideProgress();
        Toast.makeText(this.chatMenu.getContext(), R.string.block_user_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(Object response) {
        this.chatMenu.pendingRequest = null;
        this.chatMenu.hideProgress();
        Map m = new HashMap();
        m.put("id", this.chatMenu.chat.chatData.attributes.uid);
        AnalyticsAgent.getInstance().logEvent("Block_User", m);
        Toast.makeText(this.chatMenu.getContext(), R.string.block_user_ok, Toast.LENGTH_SHORT).show();
        // onBlocked runs only on success; it marks the user blocked in the local database and
        // deletes the conversation.
        this.chatMenu.onBlocked();
    }
}
