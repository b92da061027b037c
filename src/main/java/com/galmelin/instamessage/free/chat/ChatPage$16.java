package com.galmelin.instamessage.free.chat;

import android.text.TextUtils;

import com.galmelin.instamessage.free.chatslist.ConversationItem;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class ChatPage$16 implements Observer {
    final ChatPage page;

    ChatPage$16(final ChatPage chatPage) {
        this.page = chatPage;
    }
    
    @Override
    public void update(final Observable observable, final Object o) {
        // o must be a List of ConversationItem; only the first item with this chat's user id is
        // applied.
        final Iterator<ConversationItem> iterator = ((List<ConversationItem>)o).iterator();
        while (iterator.hasNext()) {
            final ConversationItem conversationItem = iterator.next();
            if (TextUtils.equals(conversationItem.attributes.userId, page.chatData.attributes.userId)) {
                // Title and avatar are updated only when their value differs, so an unchanged
                // entry causes no UI update.
                if (!TextUtils.equals(page.chatData.attributes.username, conversationItem.attributes.username)) {
                    page.chatData.attributes.username = conversationItem.attributes.username;
                    page.findHolder().setTitle(conversationItem.attributes.username);
                }
                if (!TextUtils.equals(page.chatData.attributes.profileUrl, conversationItem.attributes.profileUrl)) {
                    page.chatData.attributes.profileUrl = conversationItem.attributes.profileUrl;
                    page.setAvatarImage(true);
                }
                break;
            }
        }
    }
}
