/*
 * Reacts to the chat like button. Opening a like or a like-plus logs two analytics events. A
 * change of like state shows a like tip through LikePlusHelper, and LikeTipCallback handles the
 * tip's placement and its follow-up events.
 */
package com.galmelin.instamessage.free.chat;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.like.LikeListener;
import com.galmelin.instamessage.free.like.LikePlusHelper;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.navigation.PanelState;

import java.util.HashMap;
import java.util.Map;

class LikeButtonCallback implements LikeListener {
    private final ChatPage chat;
    final ChatLikeBar chatBar;

    LikeButtonCallback(ChatLikeBar chatBar, ChatPage chat) {
        this.chatBar = chatBar;
        this.chat = chat;
    }

    /**
     * Logs the shared like-button event with "Chat" as the view; onLiked and onLikePlusOpened both
     * call it after their own event.
     */
    private void trackLikeView() {
        Map m = new HashMap();
        m.put("View_Like_Send", "Chat");
        FlurryReporter.logEvent("Other_LikeButton_Clicked", m);
    }

    @Override
    public void onLiked() {
        AnalyticsAgent.getInstance().logEvent("ChatMessage_Like_Button_Clicked");
        this.trackLikeView();
    }

    @Override
    public void onStateChanged(int likeType) {
        // The tip is skipped while the chat page is hiding or already hidden, so it never shows
        // for a page that is going away.
        if (this.chat.getState() != PanelState.HIDING && this.chat.getState() != PanelState.HIDDEN) {
            // One layout id and one drawable id for the tip, passed together as a single array.
            int[] resIds = new int[]{R.layout.tips_chat_send_them_like_msg, R.drawable.chat_likeplus_tip};
            // A new LikeTipCallback is created for each tip and carries the likeType that decides
            // which events it logs.
            LikePlusHelper.showTip(this.chat.getContext(), likeType, resIds, new LikeTipCallback(this, this.chat, likeType));
        }

    }

    @Override
    public void onLikePlusOpened() {
        AnalyticsAgent.getInstance().logEvent("ChatMessage_LikePlus_Button_Clicked");
        this.trackLikeView();
    }

    @Override
    public void onSlideStarted(int likeType) {
    }
}
