package com.galmelin.instamessage.free.chat;

import android.text.TextUtils;

import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.eltevia.navigation.PanelState;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

class ChatPage$15 implements Observer {
    final ChatPage page;

    ChatPage$15(final ChatPage chatPage) {
        this.page = chatPage;
    }
    
    @Override
    public void update(final Observable observable, final Object o) {
        // o must be a List of ChatMessage; each entry either updates a shown message or is
        // appended.
        final List<ChatMessage> list = (List<ChatMessage>)o;
        boolean hasLikePlus = false;
        boolean changed = false;
        for (final ChatMessage chatMessage : list) {
            // Update the status of a message already shown, otherwise append it
            int i = page.messages.size() - 1;
            boolean found = false;
            while (i >= 0) {
                final ChatMessage chatMessage2 = (ChatMessage) page.messages.get(i);
                if (chatMessage2.getMessageId() == chatMessage.getMessageId()) {
                    found = true;
                    chatMessage2.setStatus(chatMessage.getStatus());
                    page.adapter.refreshItem(i);
                    break;
                }
                --i;
            }
            if (!found) {
                page.appendMessage(chatMessage);
                if (TextUtils.equals(chatMessage.getType(), "LikePlus")) {
                    hasLikePlus = true;
                    changed = true;
                }
                changed = true;
            }
        }
        // Called even when nothing was appended, with changed set to false.
        page.setAvatarImage(changed);
        // The LikePlus handler runs at most once per batch, and only while the page is neither
        // hiding nor hidden.
        if (hasLikePlus && page.getState() != PanelState.HIDING && page.getState() != PanelState.HIDDEN) {
            page.onLikePlusReceived();
        }
    }
}
