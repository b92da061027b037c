package com.galmelin.instamessage.free.chat;

import android.view.View;

import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.eltevia.util.CommonUtils;

class ChatPage$13 implements View.OnClickListener {
    final ChatPage page;

    ChatPage$13(final ChatPage chatPage) {
        this.page = chatPage;
    }
    
    public void onClick(final View view) {
        // Does nothing when isRapidCall reports a repeat, so a quick double tap builds only one
        // menu.
        if (!CommonUtils.isRapidCall()) {
            // The host must be MainActivity. The menu is kept in chatSession, and its action
            // deletes this chat.
            final MainTabsController tabsController = ((MainActivity)page.getHost()).getTabsController();
            page.chatSession = new ChatMenu(page);
            page.chatSession.setCallback(new ChatPage$13$1(this, tabsController));
            tabsController.showMenu(page.chatSession);
        }
    }
}
