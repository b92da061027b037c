package com.galmelin.instamessage.free.chat.bubble2;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

/**
 * Row for "UnknownTip", the local entry ChatPage keeps after the latest "Unknown" message. Its
 * layout holds the fixed tip text, so binding and position changes need no handling.
 */
public class UnknownTipCell extends MessageCell {

    public UnknownTipCell(ChatPage chatActivity, MessageCellView cellView) {
        super(chatActivity, cellView);
    }

    @Override
    public void onPositionChanged(int position) {

    }

    @Override
    public void bindMessage(ChatMessage msg, int position) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_unknown_tip;
    }
}
