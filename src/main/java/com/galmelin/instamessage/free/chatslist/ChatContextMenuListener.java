/*
 * Builds the long-press context menu for a row of the chats list. It inflates the menu, records
 * the row's conversation in ChatsTab.selectedChat for ContextMenuItemObserver to act on, sets the
 * header and labels the pin item.
 */
package com.galmelin.instamessage.free.chatslist;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.media.AppUtils;

class ChatContextMenuListener implements View.OnCreateContextMenuListener {
    final ChatsTab chatsTab;

    ChatContextMenuListener(ChatsTab chatsTab) {
        this.chatsTab = chatsTab;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int idx = adapterMenuInfo.position;
            this.chatsTab.getHost().getMenuInflater().inflate(R.menu.chatslist_context, menu);
            // selectedChat is overwritten each time a menu opens, so it always holds the most
            // recently pressed row.
            this.chatsTab.selectedChat = (ConversationItem) this.chatsTab.conversations.get(idx);
            // The header title comes from firstNonEmpty over the first name and the username.
            menu.setHeaderTitle(AppUtils.firstNonEmpty(this.chatsTab.selectedChat.attributes.firstName, this.chatsTab.selectedChat.attributes.username));
            MenuItem item = menu.findItem(R.id.menuitem_chatslist_context_top);
            // The pin item reads as unpin when the conversation is already pinned.
            item.setTitle(this.chatsTab.selectedChat.pinnedToTop ? R.string.menu_chatslist_untop_conversation : R.string.menu_chatslist_top_conversation);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
