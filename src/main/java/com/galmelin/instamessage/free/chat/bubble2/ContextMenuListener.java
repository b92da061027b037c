/*
 * Builds the long-press context menu for a message cell. MessageCell.setupContextMenu attaches it
 * to a view, and when the menu opens it records the cell on the chat page.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.media.AppUtils;

class ContextMenuListener implements View.OnCreateContextMenuListener {
    final MessageCell cell;

    ContextMenuListener(MessageCell cell) {
        this.cell = cell;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Inflates the message menu. The header shows the chat's full name, falling back to its
        // username.
        cell.chatActivity.getHost().getMenuInflater().inflate(R.menu.message_context, menu);
        menu.setHeaderTitle(AppUtils.firstNonEmpty(cell.chatActivity.chatData.attributes.firstName, cell.chatActivity.chatData.attributes.username));
        // Copy is offered only when the type equals "text" exactly. This check is case-sensitive,
        // unlike MessageCell.create.
        if (!TextUtils.equals(cell.message.getType(), "text")) {
            menu.removeItem(R.id.menuitem_message_context_copy);
        }
        // Stores this cell on the chat page as the menu's source. The field is overwritten each
        // time any message's menu opens.
        cell.chatActivity.emoticonSwitcher = cell;
    }
}
