/*
 * Shows a date-time separator row: bindMessage puts the text of a "Time" message into the single
 * TextView and ignores null or any other type.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

public class TimeItemHolder extends MessageCell {

    private TextView datetimeText = (TextView) itemView.findViewById(R.id.tv_text_datetime);

    public TimeItemHolder(ChatPage chatActivity, MessageCellView parent) {
        super(chatActivity, parent);
    }

    /**
     * The row has nothing to re-render when positions change.
     */
    @Override
    public void onPositionChanged(int position) {
    }

    @Override
    public void bindMessage(ChatMessage message, int messageIndex) {
        // A skipped bind leaves the previous text and visibility in place.
        if (message == null || !message.getType().equals("Time")) {
            return;
        }

        datetimeText.setVisibility(View.VISIBLE);
        datetimeText.setText(message.getText());

    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_time_item;
    }
}
