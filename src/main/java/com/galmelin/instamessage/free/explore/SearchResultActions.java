/*
 * Supplies the chat and invite actions for each search result row and logs reporter events for
 * each. The chat action needs the host panel to be a SearchFragment and the invite action needs
 * the activity to be a MainActivity; other hosts fail the cast.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.base.FriendListItem;
import com.eltevia.navigation.Panel;

import java.util.HashMap;
import java.util.Map;

public class SearchResultActions extends FriendListItem {

    public SearchResultActions(Panel host) {
        super(host);
    }


    @Override
    protected void onChatClicked(UserProfile userProfile) {
        ((SearchFragment)host).openChat(userProfile, "SearchView", "MiniChat_FromSearchList_Message_Clicked", null);
        FlurryReporter.endEvent("Search_chatButton_Clicked");
    }

    /**
     * The invite screen opens through the main tabs, and the logged event records that it came
     * from the search view.
     */
    @Override
    protected void onInviteClicked(UserProfile userProfile) {
        ((MainActivity) getActivity()).getMainTabs().openInvite(userProfile, true);

        Map<String, String> param = new HashMap<String, String>();
        param.put("from", "searchView");
        FlurryReporter.logEvent("InviteView_isShowed",param);
        FlurryReporter.endEvent("SearchView_Invite_Clicked");
    }
}
