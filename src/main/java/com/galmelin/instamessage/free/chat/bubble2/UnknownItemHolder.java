/*
 * Shows a placeholder row for messages of type "Unknown", containing only the page's chat avatar.
 * bindMessage loads that avatar, and tapping it opens the same chatData profile.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.view.View;
import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

public class UnknownItemHolder extends MessageCell {

    private ImageView unknownAvatar = (ImageView) itemView.findViewById(R.id.chat_unknown_receive_avatar);

    public UnknownItemHolder(ChatPage chatActivity, MessageCellView parent) {
        super(chatActivity, parent);

        unknownAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(UnknownItemHolder.this.chatActivity.chatData);
            }
        });

    }

    /**
     * Nothing in this row depends on position, so changes are ignored.
     */
    @Override
    public void onPositionChanged(int position) {
    }

    @Override
    public void bindMessage(ChatMessage message, int messageIndex) {
        // A null message or any type other than "Unknown" leaves whatever avatar the recycled row
        // already shows.
        if (message == null) {
            return;
        }

        String type = message.getType();
        if (!type.equals("Unknown")) {
            return;
        }

        loadAvatar(unknownAvatar, chatActivity.chatData);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_unknown_item;
    }

}
