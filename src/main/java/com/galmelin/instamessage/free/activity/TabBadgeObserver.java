/*
 * Refreshes one tab badge per MAIN_TAB_BADGE_CHANGED event. The data names the tab, and the count
 * is read from that tab's page, store or SettingsPage, then passed to the matching update method.
 * A count of zero or less clears the badge text.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.settings.SettingsPage;

import java.util.Observable;
import java.util.Observer;

class TabBadgeObserver implements Observer {
    final MainTabsController owner;
    TabBadgeObserver(MainTabsController o) {
        owner = o;
    }
    @Override
    public void update(Observable observable, Object data) {
        // A null value throws at the switch; MainTab values without a case are ignored.
        MainTab tab = (MainTab) data;
        switch (tab)
        {
            case CHATS:
                owner.updateChatsBadge(owner.chatsTab.getUnreadCount());
                break;
            case FRIENDS:
                owner.updateFriendsBadge(owner.friendsPage.getNewFriendCount());
                break;
            case PROFILE :
                int badge = owner.profilePage.getIntFromStore("PROFILE_CALLABLE_BADGE_NUMBER", null);
                owner.updateProfileBadge(badge);
                break;
            case SETTING :
                owner.updateSettingsBadge(SettingsPage.getBadgeCount());
                break;
            default:
                break;
        }
    }
}
