package com.galmelin.instamessage.free.chat;

import com.galmelin.instamessage.free.account.AccountManager;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.keyboard.CategoryPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

class ChatPage$17 implements Observer {
    final ChatPage page;

    ChatPage$17(final ChatPage chatPage) {
        this.page = chatPage;
    }
    
    @Override
    public void update(final Observable observable, final Object o) {
        // emoticonLimited holds the last seen premium flag. When it flips, recent switches to
        // stickers and every sticker page is reloaded; otherwise nothing happens.
        if (page.emoticonLimited != AccountManager.getProfile().isPremium()) {
            page.emoticonLimited = AccountManager.getProfile().isPremium();
            page.switchRecentToSticker();
            // The pages are cast to ArrayList; any other List type throws ClassCastException.
            final Iterator<CategoryPage> iterator = ((ArrayList<CategoryPage>) page.emoticonKeyboard.getPages(EmoticonType.STICKER)).iterator();
            while (iterator.hasNext()) {
                page.refreshCategoryPage(iterator.next());
            }
        }
    }
}
