/*
 * Feeds the chat page's message list into its ListView, with each row drawn by a MessageCellView
 * bound to one message. The count and the items come straight from the page's messages list. Every
 * view the adapter creates is also kept in holders, so the page can search the cells by message id
 * or release them all at teardown. Item ids are plain positions, so they shift whenever rows are
 * inserted.
 */
package com.galmelin.instamessage.free.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galmelin.instamessage.free.chat.bubble2.MessageCell;
import com.galmelin.instamessage.free.chat.bubble2.MessageCellView;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

import java.util.ArrayList;
import java.util.Iterator;

public class ChatAdapter extends BaseAdapter {
    /**
     * Every MessageCellView that getView created, in creation order; nothing in this class removes
     * entries, so it holds one entry per distinct row view.
     */
    private ArrayList holders = new ArrayList();
    final ChatPage chatPage;

    protected ChatAdapter(ChatPage chat) {
        super();
        this.chatPage = chat;
    }

    /**
     * Searches only the created row views, not the messages, so it returns null when the message
     * has no row view or its view has been rebound to another message. Cells without a message are
     * skipped, and the first match wins.
     */
    public MessageCell findItemByMessageId(long id) {
        Iterator iter=this.holders.iterator();
        MessageCell ret=null;
        while(iter.hasNext()) {
            MessageCellView view = (MessageCellView)iter.next();
            if(view.currentCell.message != null && view.currentCell.message.getMessageId() == id) {
                ret= view.currentCell;
                break;
            }
        }
        return ret;
    }

    /**
     * ChatPage.destroy calls this: each created view releases its current cell and is recycled,
     * while the holders list itself is kept.
     */
    public void refreshItems() {
        Iterator iter = this.holders.iterator();
        while(iter.hasNext()) {
            MessageCellView view = (MessageCellView) iter.next();
            view.releaseCurrent();
            view.recycle();
        }

    }

    public void refreshItemAt(int index) {
        // Converts an adapter position to a ListView child, since children exist only for visible
        // rows; for example, position 12 with first visible 10 gives child 2. Positions outside
        // the visible range are ignored and are redrawn when next bound.
        int childIndex = index - this.chatPage.chatList.getFirstVisiblePosition();
        if(childIndex >= 0 && childIndex < this.chatPage.chatList.getChildCount()) {
            View v = this.chatPage.chatList.getChildAt(childIndex);
            if(v != null && v instanceof MessageCellView) {
                ((MessageCellView)v).onPositionChanged(index);
            }
        }
    }

    @Override
    public int getCount() {
        return this.chatPage.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.chatPage.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ChatMessage msg = this.chatPage.messages.get(position);
        // A new cell is made only when the ListView offers no view to reuse, so each view enters
        // holders once.
        if(v == null) {
            v = new MessageCellView(parent.getContext());
            holders.add((MessageCellView) v);
        }

        ((MessageCellView)v).bindMessage(this.chatPage, msg, position);
        return v;
    }
}
