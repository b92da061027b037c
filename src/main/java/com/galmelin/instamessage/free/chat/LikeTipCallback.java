/*
 * Drives the like tip shown over the chat page. Before the tip appears, onPrepare clears anything
 * that could overlap it. onShown and onDismissed log events keyed by likeType: 1 and 2 each have
 * their own event, and any other value logs nothing. getAnchorPoint places the tip relative to the
 * like button's unlike icon, reaching the button through the LikeButtonCallback and its
 * ChatLikeBar.
 */
package com.galmelin.instamessage.free.chat;

import android.graphics.Point;
import android.graphics.Rect;

import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.like.TipListener;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.navigation.PanelActivity;

class LikeTipCallback implements TipListener {
    private final int likeType;
    private final ChatPage chat;
    final LikeButtonCallback chatBar;

    LikeTipCallback(LikeButtonCallback chatBar, ChatPage chat, int likeType) {
        this.chatBar = chatBar;
        this.chat = chat;
        this.likeType = likeType;
    }

    @Override
    public void onPrepare() {
        // Closes the control bar's menu, the soft keyboard and the emoticon panel, and ends any
        // chat session before the like tip appears.
        this.chat.controlBar.dismissMenu();
        this.chat.controlBar.hideKeyboard();
        this.chat.hideEmoticonKeyboard(false);
        // chatSession may be null, in which case there is no session to end.
        if (this.chat.chatSession != null) {
            this.chat.chatSession.onDestroy();
        }

    }

    @Override
    public void onShown() {
        if (this.likeType == 1) {
            AnalyticsAgent.getInstance().logEvent("Like_Tip_Shown_ChatMessage");
        } else if (this.likeType == 2) {
            AnalyticsAgent.getInstance().logEvent("LikePlus_Tip_Shown_ChatMessage");
        }

    }

    @Override
    public void onDismissed() {
        if (this.likeType == 1) {
            AnalyticsAgent.getInstance().logEvent("Like_Tip_Shown_ChatMessage_Close");
        } else if (this.likeType == 2) {
            AnalyticsAgent.getInstance().logEvent("LikePlus_Tip_Shown_ChatMessage_Close");
        }

    }

    @Override
    public Point getAnchorPoint() {
        Rect rootRect = new Rect();
        MainActivity activity = (MainActivity) this.chat.getHost();
        MainTabsController tabsContainer = activity.getMainTabs();
        // getGlobalVisibleRect fills rootRect with the tabs container's visible bounds in screen
        // coordinates; only its top is used below.
        tabsContainer.getRootView().getGlobalVisibleRect(rootRect);
        Rect r = this.chatBar.chatBar.likeButton.getUnlikeIconRect();
        // The point is 45dp left of the icon's left edge, and 27dp above the icon's top measured
        // from the container's top. For example, an icon at left 300 and top 900, under a
        // container whose top is 100, with 1dp as 2px, gives (210, 746).
        Point pos = new Point(r.left - PanelActivity.dpToPx(45.0F), r.top - rootRect.top - PanelActivity.dpToPx(27.0F));
        return pos;
    }
}
