package com.galmelin.instamessage.free.chat;

import com.galmelin.instamessage.free.activity.MainTabsController;
import com.eltevia.navigation.PageStack;

class ChatPage$13$1 implements ChatMenuCallback {
    final ChatPage$13 outer;

    private final MainTabsController menu;

    ChatPage$13$1(final ChatPage$13 outer, final MainTabsController menu) {
        this.outer = outer;
        this.menu = menu;
    }

    /**
     * Removes the conversation by user id, then pops this page; the parent panel must be a
     * PageStack or the cast throws.
     */
    @Override
    public void onMenuAction() {
        this.menu.getChatManager().removeChat(this.outer.page.chatData.attributes.userId);
        ((PageStack) this.outer.page.getParentPanel()).pop(true);
    }
}
