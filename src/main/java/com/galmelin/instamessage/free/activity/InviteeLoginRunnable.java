/*
 * OK action of the invitee-login alert. It posts ACTIVITY_RESTORE, then opens a chat with the
 * invitee through the chats tab, with empty keywords and no first message.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.account.UserProfile;
import com.tormerio.util.Logger;
import com.eltevia.events.MainApplication;

class InviteeLoginRunnable implements Runnable {
    final MainTabsController owner;
    private final UserProfile profile;
    InviteeLoginRunnable(MainTabsController o, UserProfile p) {
        owner = o;
        profile = p;
    }
    @Override
    public void run() {
        Logger.log("inviteeLoginPush newChat");
        MainApplication.eventBus.post("ACTIVITY_RESTORE");
        owner.getChatsTab().openChat(profile, "", null);
    }
}
