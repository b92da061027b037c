/*
 * Handles CONVERSATION_DATA_CHANGED, whose data is a list of ConversationItem. It merges the items
 * into the chats tab, and if a chat page is open for one of the updated users, it marks that
 * conversation read.
 */
package com.galmelin.instamessage.free.chatslist;

import android.text.TextUtils;

import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.eltevia.navigation.PageStack;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class ConversationDataObserver implements Observer {
    final ChatsTab chatsTab;

    ConversationDataObserver(ChatsTab chatsTab) {
        this.chatsTab = chatsTab;
    }

    @Override
    public void update(Observable observable, Object data) {
        List chatList = (List) data;
        this.chatsTab.addConversations(chatList);
        // When no chat page is open, only the merge above happens.
        ChatPage newChat = this.chatsTab.findOpenChatPage();
        if (newChat != null) {
            Iterator chatIterator = chatList.iterator();

            while (chatIterator.hasNext()) {
                ConversationItem chat = (ConversationItem) chatIterator.next();
                // Each updated item for the open chat's user marks the conversation read, so
                // duplicates in the list repeat the call.
                if (TextUtils.equals(newChat.chatData.attributes.uid, chat.attributes.uid)) {
                    this.chatsTab.markRead(chat.attributes.uid);
                    MainActivity activity = (MainActivity) this.chatsTab.getHost();
                    MainTabsController tabsContainer = activity.getMainTabs();
                    // The multimedia tip is shown only while the app is in session and the open
                    // chat is the top page of the selected tab.
                    if (this.chatsTab.getApp().isInSession() && newChat == ((PageStack) tabsContainer.findTabPanel().getSelectedPanel()).getTopPage()) {
                        newChat.showMultimediaTip();
                    }
                }
            }
        }

    }
}
