/*
 * Handles the chat and invite actions of a row in a followers list, each opening its screen and
 * then reporting a followers-page event name to FlurryReporter.
 */
package com.galmelin.instamessage.free.follow;

import android.text.TextUtils;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.base.BaseScreen;
import com.galmelin.instamessage.free.base.FriendListItem;
import com.eltevia.navigation.Panel;

/**
 * Row actions for follower lists. The chat source depends on whether the panel's tag2 is
 * "OwnFollowers".
 */
public class FollowerActions extends FriendListItem {
    /**
     * Requires host to be a BaseScreen, because it is cast both to call openChat and to read tag2.
     */
    @Override
    protected void onChatClicked(UserProfile userProfile) {
        ((BaseScreen) this.host).openChat(userProfile, "", TextUtils.equals(((BaseScreen) this.host).getTag2(), "OwnFollowers") ? "MiniChat_FromOwnFollowersList_Message_Clicked" : "MiniChat_FromOtherFollowersList_Message_Clicked", null);
        FlurryReporter.endEvent("Profile_InstagramCard_FollowersPage_Chat_Clicked");
    }

    /**
     * Requires the activity to be a MainActivity, whose main tabs open the invite for this user.
     */
    @Override
    protected void onInviteClicked(UserProfile userProfile) {
        ((MainActivity) getActivity()).getMainTabs().openInvite(userProfile, true);
        FlurryReporter.endEvent("Profile_InstagramCard_FollowersPage_Invite_Clicked");
    }

    public FollowerActions(Panel panel) {
        super(panel);
    }
}
