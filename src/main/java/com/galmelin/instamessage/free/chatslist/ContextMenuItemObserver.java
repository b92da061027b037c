/*
 * Acts on an item picked from the chats-list context menu, using the conversation that
 * ChatContextMenuListener stored in selectedChat. Delete removes the conversation from the
 * database and, through ChatsTab.removeConversation, from the list. The pin item toggles
 * pinnedToTop, saves the conversation, re-sorts the list and refreshes it.
 */
package com.galmelin.instamessage.free.chatslist;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.data.cache.UserDatabase;

import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

class ContextMenuItemObserver implements Observer {
    final ChatsTab chatsTab;

    ContextMenuItemObserver(ChatsTab chatsTab) {
        this.chatsTab = chatsTab;
    }

    @Override
    public void update(Observable observable, Object data) {
        MenuItem item = (MenuItem) data;
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        // Only picks that carry adapter menu info are handled; anything else leaves the list
        // untouched.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            if (item.getItemId() == R.id.menuitem_chatslist_context_delete) {
                FlurryReporter.endEvent("ChatsTab_ConversationDelete_Clicked");
                UserDatabase.getInstance().deleteConversation(this.chatsTab.selectedChat.attributes.uid);
                // The database row is deleted before the list entry, and removeConversation also
                // cleans the user's chat connection.
                this.chatsTab.removeConversation(this.chatsTab.selectedChat.attributes.uid);
            }

            if (item.getItemId() == R.id.menuitem_chatslist_context_top) {
                this.chatsTab.selectedChat.pinnedToTop = !this.chatsTab.selectedChat.pinnedToTop;
                FlurryReporter.endEvent(this.chatsTab.selectedChat.pinnedToTop ? "Pin_Top_Clicked" : "Unpin_Top_Clicked");
                UserDatabase.getInstance().saveConversation(this.chatsTab.selectedChat);
                // Re-sorting applies the new pinned state to the row's position before the list is
                // refreshed.
                Collections.sort(this.chatsTab.conversations);
                this.chatsTab.refreshList();
            }
        }

    }
}
