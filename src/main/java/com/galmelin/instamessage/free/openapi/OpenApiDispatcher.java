package com.galmelin.instamessage.free.openapi;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.profile.ProfilePage;
import com.tormerio.util.Logger;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.Panel;
import com.eltevia.util.RepeatTimer;

import java.util.ArrayList;

/**
 * First stop for intents that reach the main tabs. An open-API request is a VIEW intent from
 * another app whose data URI names a user ("uid", optional "username"); it opens that user's
 * profile in the selected tab. Push and notification intents carry no data URI and are left to
 * the caller. The open runs on the panel's queue, so cancelAll can still drop it.
 */
public class OpenApiDispatcher {

    private final ArrayList<RepeatTimer> pending = new ArrayList<RepeatTimer>();

    /**
     * Returns true when the intent was an open-API request and has been taken; its data is then
     * cleared so a repeated delivery does not open the profile twice.
     */
    public boolean handleIntent(final Panel panel, Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return false;
        }
        Uri uri = intent.getData();
        final String uid = uri.getQueryParameter("uid");
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        final String username = uri.getQueryParameter("username");
        intent.setData(null);
        Logger.log("open api: profile " + uid);
        RepeatTimer timer = panel.post(new Runnable() {
            @Override
            public void run() {
                UserProfile user = new UserProfile();
                user.attributes.uid = uid;
                user.attributes.username = username;
                PageStack stack = (PageStack) panel.findTabPanel().getSelectedPanel();
                stack.pushPage(new ProfilePage(panel.getContext(), user, "OpenApi"), true);
            }
        });
        if (timer != null) {
            pending.add(timer);
        }
        return true;
    }

    /**
     * Drops open-API work that has not run yet; called when the tabs are torn down.
     */
    public void cancelAll() {
        for (RepeatTimer timer : pending) {
            timer.stop();
        }
        pending.clear();
    }
}
