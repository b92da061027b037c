/*
 * Relies on the ServerFirstTest base for a server that already holds ann. Adds carl and dan as
 * Instagram users following ann, signs in and waits for the friends tab to suggest both. It then
 * opens the add-friends invite through the tab's addFriendsButton and sends it. The share page is
 * built by Robolectric from the intent the main activity started for a result, and its result code
 * is handed back to the main activity. Finally the server's invite record and last-invited time
 * for ann are checked.
 */
package com.galmelin.instamessage.free.invite;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static com.galmelin.instamessage.free.credits.CreditsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignedInScenario;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.State;
import com.galmelin.instamessage.free.credits.ServerFirstTest;

/** I2: the friends tab's invite suggestions and its "add" invite, sent and recorded. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsInviteTest extends ServerFirstTest {

    @Test
    public void addFriendsInviteTagsTheSuggestions() throws Exception {
        // ann is looked up in the base class's server state rather than created here.
        State.IgUser ann = server.state.igUserByName("ann");
        State.IgUser carl = server.state.addInstagramUser("carl", "carl-pass", "Carl Example");
        State.IgUser dan = server.state.addInstagramUser("dan", "dan-pass", "Dan Example");
        // two of ann's Instagram followers are not on the app: the friends tab suggests them
        server.state.follow(carl.id, ann.id);
        server.state.follow(dan.id, ann.id);
        MainActivity activity = SignedInScenario.signedIn("ann");
        MainTabsController tabs = activity.getMainTabs();
        SignedInScenario.tap(activity, R.id.rl_tab_friends);
        // Exactly two suggestions are expected: carl and dan, the followers without the app.
        waitFor(() -> tabs.getFriendsPage().inviteSuggestions.size() == 2);

        // The button is reached by its field name through the field helper.
        tap((View) field(tabs.getFriendsPage(), "addFriendsButton"));
        waitFor(() -> tabs.getPresentedPanel() instanceof AddFriendsInviteView);
        AddFriendsInviteView view = (AddFriendsInviteView) tabs.getPresentedPanel();
        // Both suggestions become invite items and both are tagged by default.
        assertEquals(2, view.items.size());
        assertEquals(2, view.invitedCount);

        tap(activity.findViewById(R.id.iv_invite_friend_enable));
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The caption ends with the tags in suggestion order, carl then dan.
        assertTrue(share.getStringExtra("captionText").endsWith(" @carl @dan"));
        // Building the share activity from the same intent gives it the caption and other extras
        // the invite view put there.
        Activity sharePage = Robolectric.buildActivity(ShareToIgmActivity.class, share).setup().get();
        tap(sharePage.findViewById(R.id.tv_share_button));
        // Returns the share page's result code together with the original intent, as the platform
        // would on coming back to the main activity.
        shadowOf(activity).receiveResult(share, shadowOf(sharePage).getResultCode(), null);

        waitFor(() -> server.state.appData.inviteRecords().size() == 1);
        JSONArray invited = server.state.appData.inviteRecords().get(0).fields.getJSONArray("invitee_uids");
        // JSONArray.join quotes string values, so the quotes are stripped before comparing with
        // "carlId,danId".
        assertEquals(carl.id + "," + dan.id, invited.join(",").replace("\"", ""));
        assertTrue(server.state.appData.lastInvited(ann.id, dan.id) > 0);
    }
}
