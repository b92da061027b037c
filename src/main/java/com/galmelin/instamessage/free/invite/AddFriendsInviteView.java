package com.galmelin.instamessage.free.invite;

import android.content.Context;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;

import java.util.ArrayList;

/**
 * Invite screen opened from the friends tab's "add" row. It tags the invite suggestions the friends
 * tab has loaded (relation/invite/query/follows) instead of paging its own list, and uses the
 * add-friends templates.
 */
public class AddFriendsInviteView extends InviteView {

    /**
     * Only the last template ends with "_pa", so it alone triggers the premium prompt.
     */
    private final static String[] templateIds = new String[] {"addfriendsview_tempate0", "addfriendsview_tempate1", "addfriendsview_tempate2", "addfriendsview_tempate_vip1_pa"};

    public AddFriendsInviteView(Context context) {
        super(context, true, false);
        user = AccountManager.getProfile();
        chooseTemplate(templateIds, "addfriends_template");
        // The first inviteCountSelectedDefault suggestions start selected.
        int selectLimit = RemoteConfigReader.getInt("inviteCountSelectedDefault", 10);
        ArrayList<InvitationState> states = new ArrayList<>();
        ArrayList suggestions = ((MainActivity) getContext()).getMainTabs().getFriendsPage().inviteSuggestions;
        for (Object suggestion : suggestions) {
            InvitationState state = new InvitationState();
            state.profile = (UserProfile) suggestion;
            state.sent = states.size() < selectLimit;
            if (state.sent) {
                invitedCount++;
            }
            states.add(state);
        }
        addItems(states);
        // bind() reads items and invitedCount, and sets the controller's session that
        // initTemplates needs.
        controlView.bind(this, user);
        pagerView.initTemplates(this, templateName, templateIds);
    }
}
