/*
 * Opens the chat partner's profile from the chat page's profile area with "Chat" as the source,
 * then logs the click.
 */
package com.galmelin.instamessage.free.chat;

import android.view.View;

import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.util.CommonUtils;

class ProfileClickListener implements View.OnClickListener {
    private final ChatPage chat;
    final ChatLikeBar chatBar;

    ProfileClickListener(ChatLikeBar chatBar, ChatPage chat) {
        this.chatBar = chatBar;
        this.chat = chat;
    }

    @Override
    public void onClick(View v) {
        // Ignored when isRapidCall() returns true, so neither the profile nor the event is
        // triggered.
        if (!CommonUtils.isRapidCall()) {
            this.chat.openProfile(this.chat.chatData, "Chat");
            AnalyticsAgent.getInstance().logEvent("ChatView_ViewProfile_Clicked");
        }
    }
}
