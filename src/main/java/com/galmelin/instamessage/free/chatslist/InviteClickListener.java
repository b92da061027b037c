/*
 * Opens the invite screen for the current account from the empty chats view, with false as the
 * second argument.
 */
package com.galmelin.instamessage.free.chatslist;

import android.view.View;

import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;

import java.util.HashMap;
import java.util.Map;

class InviteClickListener implements View.OnClickListener {
    final ChatsTab chatsTab;

    InviteClickListener(ChatsTab chatsTab) {
        this.chatsTab = chatsTab;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) this.chatsTab.getHost();
        MainTabsController tabsContainer = activity.getMainTabs();
        tabsContainer.openInvite(AccountManager.getProfile(), false);
        // Two events are sent: the invite view being shown, tagged with "chats" as its source, and
        // the end of the invite-button click event.
        Map m = new HashMap();
        m.put("from", "chats");
        FlurryReporter.logEvent("InviteView_isShowed", m);
        FlurryReporter.endEvent("Chats_InviteButton_Clicked");
    }
}
