/*
 * Dialog menu on a chat page that offers block and report actions against the chat's user. Both
 * actions go through pendingRequest: submitReport and runPendingActions each start a request only
 * when it is null, the response callbacks reset it to null, and destroy cancels it, so at most one
 * request runs per menu. showProgress and hideProgress add and remove a transparent progress panel
 * on the main panel around the request. After a successful block, onBlocked updates the local
 * database and notifies the ChatMenuCallback set through setListener.
 */
package com.galmelin.instamessage.free.chat;

import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.chat.receive.ChatConnectionManager;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.base.AnimatedDialog;
import com.eltevia.navigation.Panel;

import org.json.JSONArray;

public class ChatMenu extends AnimatedDialog {

    ChatPage chat;
    /**
     * Non-null while a block or report request is in flight; BlockUserCallback and
     * ReportUserCallback set it back to null when the request finishes.
     */
    ApiRequest pendingRequest;
    private TextView blockUserView;
    private TextView reportUserView;
    private Panel progressDialog;
    private ChatMenuCallback listener;

    ChatMenu(ChatPage chat) {
        super(chat.getContext(), R.layout.chat_menu, R.id.chat_menu);
        this.chat = chat;
        this.bindCloseListener();
    }

    void submitReport(String cause, JSONArray msgArray) {
        if (this.pendingRequest == null) {
            // The cause is the tapped reason's list index as a string, passed in from
            // ReportOptionListener.
            this.pendingRequest = ApiRequests.reportMessages(this.chat.chatData.attributes.uid, cause, msgArray, new ReportUserCallback(this));
            this.pendingRequest.start();
            this.showProgress();
        }

    }

    final void runPendingActions() {
        if (this.pendingRequest == null) {
            this.pendingRequest = ApiRequests.setUserBlocked(this.chat.chatData.attributes.uid, true, new BlockUserCallback(this));
            this.pendingRequest.start();
            // The chat connection for this user is cleaned as soon as the block request starts,
            // before its result is known.
            ChatConnectionManager.getInstance().cleanChatConnection(this.chat.chatData.attributes.uid);
            this.showProgress();
        }

    }

    final void onBlocked() {
        UserDatabase database = UserDatabase.getInstance();
        database.setBlocked(this.chat.chatData.attributes.uid, true, -1);
        database.deleteConversation(this.chat.chatData.attributes.uid);
        // The listener is optional; without one, the block still updates the database.
        if (this.listener != null) {
            this.listener.onMenuAction();
        }

    }

    private void showProgress() {
        // The null check means repeated calls add only one progress panel.
        if (this.progressDialog == null) {
            this.progressDialog = new TransparentProgressDialog(this, this.getContext(), R.layout.transparent_progress);
            ((MainActivity) this.getHost()).getMainPanel().addSubPanel(this.progressDialog);
        }

    }

    final void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            // Nulling the field lets the next showProgress create a fresh panel.
            this.progressDialog = null;
        }
    }

    void setListener(ChatMenuCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The views are looked up only after super.onCreate() has run, from this dialog's root
        // view.
        this.blockUserView = (TextView) this.getRootView().findViewById(R.id.tv_block_user);
        this.reportUserView = (TextView) this.getRootView().findViewById(R.id.tv_report_user);
        this.blockUserView.setOnClickListener(new BlockClickListener(this));
        this.reportUserView.setOnClickListener(new ReportClickListener(this));
    }

    @Override
    protected void destroy() {
        // An in-flight request is cancelled and the progress panel is removed before the dialog is
        // torn down.
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }

        this.hideProgress();
        super.destroy();
    }
}
