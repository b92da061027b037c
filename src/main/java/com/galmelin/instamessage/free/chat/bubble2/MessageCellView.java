/*
 * A list row that keeps one MessageCell per message type and swaps the matching cell's view in on
 * each bind. bindMessage releases the previous images, clears its children, finds or creates the
 * cell, binds it and adds its view. One tracker, shared by every cell in the row, holds references
 * to the bitmaps they show.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.eltevia.bitmap.BitmapRefTracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessageCellView extends RelativeLayout {
    /**
     * Keyed by the exact type string, so types that differ only in case get separate cells, even
     * though MessageCell.create treats them alike.
     */
    private HashMap cells = new HashMap();

    public MessageCell currentCell;

    /**
     * Cells and load callbacks add references here. recycle, clearAvatarImage and the cells'
     * onMessageUpdated release them all at once.
     */
    public final BitmapRefTracker imageTasks = new BitmapRefTracker();

    public MessageCellView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.chat_message_cell, this);
    }

    /**
     * Every cached cell clears its image views, not just the current one, before the tracker drops
     * all references.
     */
    public void recycle() {
        Iterator iter = cells.entrySet().iterator();
        while (iter.hasNext()) {
            MessageCell cell = (MessageCell) ((Map.Entry) (iter.next())).getValue();
            cell.clearAvatarImage();
        }
        imageTasks.releaseAll();
    }

    public void onPositionChanged(int position) {
        if (currentCell != null) {
            currentCell.onPositionChanged(position);
        }
    }

    public void bindMessage(ChatPage chatActivity, ChatMessage msg, int position) {
        if (msg != null) {
            // Images are released and the previous cell's view is removed before the new one is
            // added. A null message leaves the row as it was.
            recycle();
            removeAllViews();

            String type = msg.getType();
            MessageCell cell = null;

            // one cell per message type is created and then reused
            if (cells != null && cells.containsKey(type)) {
                cell = (MessageCell) cells.get(type);
            } else {
                try {
                    cell = MessageCell.create(type, chatActivity, this);
                    // A null result from create is cached as well, so later messages of that type
                    // skip creation and show nothing.
                    cells.put(type, cell);
                } catch (Exception ex) {
                    // If creation throws, the exception is printed and the type is not cached, so
                    // the next bind of that type tries again.
                    ex.printStackTrace();

                }
            }

            if (cell != null) {
                currentCell = cell;
                cell.bindMessage(msg, position);
                View child = cell.getItemView();
                addView(child);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                // "Time" rows are centred both ways, and all other rows only vertically. The rule
                // is added to the child's params on every bind.
                if (msg.getType().equals("Time")) {
                    params.addRule(CENTER_IN_PARENT);
                } else {
                    params.addRule(CENTER_VERTICAL);
                }
            }
        }
    }

    public void releaseCurrent() {
        if (currentCell != null) {
            currentCell.releaseUrlImage();
        }
    }
}
