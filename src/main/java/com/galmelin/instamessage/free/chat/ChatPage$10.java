package com.galmelin.instamessage.free.chat;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.tormerio.emoticon.keyboard.CategoryPage;
import com.tormerio.emoticon.keyboard.PageChangeListener;

import java.util.HashMap;
import java.util.Map;

class ChatPage$10 implements PageChangeListener {
    final ChatPage page;

    ChatPage$10(final ChatPage chatPage) {
        this.page = chatPage;
    }
    
    /**
     * Logs the tab's type, reloads that page's content, then sets the control bar's current
     * category; selectedPage must not be null.
     */
    public void onPageChanged(final CategoryPage selectedPage, final CategoryPage previousPage) {
        final Map<String, String> map = new HashMap<String, String>();
        map.put("TabName", selectedPage.getType().toString());
        FlurryReporter.logEvent("HSEmoticonLib_Tab_Clicked", map);
        page.refreshCategoryPage(selectedPage);
        page.controlBar.setCurrentCategory(selectedPage.getType());
    }
}
