/*
 * Wires up the chat page's function bar. A LikeButton goes into the like area with
 * LikeButtonCallback as its listener and is added as a sub-panel of the page. The profile area
 * opens the partner's profile through ProfileClickListener.
 */
package com.galmelin.instamessage.free.chat;

import android.view.View;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.like.LikeButton;

public class ChatLikeBar {
    private RelativeLayout likeLayout;
    private RelativeLayout profileLayout;
    LikeButton likeButton;

    public ChatLikeBar(ChatPage chatPage) {
        View likeBarRoot = chatPage.getRootView().findViewById(R.id.chat_funcbar);
        this.likeLayout = (RelativeLayout) likeBarRoot.findViewById(R.id.rl_like);
        this.profileLayout = (RelativeLayout) likeBarRoot.findViewById(R.id.rl_profile);
        this.likeButton = new LikeButton(chatPage.chatData, this.likeLayout, R.layout.like_button_for_chat, new LikeButtonCallback(this, chatPage));
        chatPage.addSubPanel(this.likeButton);
        this.profileLayout.setOnClickListener(new ProfileClickListener(this, chatPage));
    }

    /**
     * Despite the method's name, it only calls the like button's onDestroy.
     */
    void hideLikeTip() {
        this.likeButton.onDestroy();
    }
}
