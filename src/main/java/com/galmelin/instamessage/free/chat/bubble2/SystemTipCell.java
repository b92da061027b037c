/*
 * Shows a fixed system tip, the chat_system_tip_report_text string, as its own chat row; the
 * message content is not read.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

public class SystemTipCell extends MessageCell {

    private TextView systemTipText;

    public SystemTipCell(ChatPage chatActivity, MessageCellView cellView) {
        super(chatActivity, cellView);
        systemTipText = (TextView) itemView.findViewById(R.id.chat_system_tip_text);
    }

    /**
     * This row has nothing that depends on position, so there is nothing to refresh.
     */
    @Override
    public void onPositionChanged(int position) {

    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {
        String type = msg.getType();
        // The text is set only for the type "SystemTip". This cell stores neither the message nor
        // the position.
        if (msg != null && type.equals("SystemTip")) {
            systemTipText.setText(context.getText(R.string.chat_system_tip_report_text));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_system_tip;
    }
}
