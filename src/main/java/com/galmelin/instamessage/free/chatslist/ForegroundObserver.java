/*
 * On HSIM_APP_ENTER_FOREGROUND, shows the multimedia tip of the chat page at the top of this tab's
 * stack, but only when that page is also the top page of the currently selected tab.
 */
package com.galmelin.instamessage.free.chatslist;

import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.Panel;

import java.util.Observable;
import java.util.Observer;

class ForegroundObserver implements Observer {
    final ChatsTab chatsTab;

    ForegroundObserver(ChatsTab chatsTab) {
        this.chatsTab = chatsTab;
    }

    @Override
    public void update(Observable observable, Object data) {
        Panel activePage = ((PageStack) this.chatsTab.getParentPanel()).getTopPage();
        MainActivity activity = (MainActivity) this.chatsTab.getHost();
        MainTabsController tabsContainer = activity.getMainTabs();
        if (activePage instanceof ChatPage) {
            Panel currentPage = ((PageStack) tabsContainer.findTabPanel().getSelectedPanel()).getTopPage();
            // A chat on top of a tab that is not selected fails this check, and a top page that is
            // not a chat is skipped before it.
            if (activePage == currentPage) {
                ChatPage chatPage = (ChatPage) activePage;
                chatPage.showMultimediaTip();
            }
        }

    }
}
