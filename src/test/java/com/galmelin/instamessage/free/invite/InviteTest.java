package com.galmelin.instamessage.free.invite;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static com.galmelin.instamessage.free.credits.CreditsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignedInScenario;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.server.State;
import com.galmelin.instamessage.free.credits.ServerFirstTest;

/** I1: the template invite of an Instagram user who is not on the app, its tag list, send, and the 24 h lock. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest extends ServerFirstTest {

    @Test
    public void inviteTagsSendsAndLocksForADay() throws Exception {
        State.IgUser bob = server.state.addInstagramUser("bob", "bob-pass", "Bob Example");
        State.IgUser carl = server.state.addInstagramUser("carl", "carl-pass", "Carl Example");
        State.IgUser dan = server.state.addInstagramUser("dan", "dan-pass", "Dan Example");
        server.state.follow(bob.id, carl.id);
        server.state.follow(bob.id, dan.id);
        MainActivity activity = SignedInScenario.signedIn("ann");
        MainTabsController tabs = activity.getMainTabs();

        // the invite button of bob's profile (an Instagram user object, as the follow lists read it)
        UserProfile target = new UserProfile();
        target.parseUserObject(new JSONObject().put("id", bob.id).put("username", "bob")
                .put("counts", new JSONObject().put("follows", 2).put("followed_by", 0).put("media", 0)));
        tabs.openInvite(target, true);
        InviteView view = (InviteView) tabs.getPresentedPanel();
        // bob and the people bob follows, all tagged by default
        waitFor(() -> view.items.size() == 3);
        assertEquals(3, view.invitedCount);
        TextView send = (TextView) activity.findViewById(R.id.iv_invite_friend_enable);
        assertEquals(activity.getString(R.string.invite_more_friend).replace("%1", "3"), send.getText().toString());

        // the premium template is gated for a basic user: swiping to it shows the go-premium prompt
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.ViewPager);
        pager.setCurrentItem(3);
        assertTrue(shown(activity, R.id.need_pa_account_layout) && !shown(activity, R.id.iv_invite_friend_enable));
        pager.setCurrentItem(0);

        // send: the template image and a caption tagging them go to the share page
        tap(send);
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        String caption = share.getStringExtra("captionText");
        assertTrue(caption.startsWith("Chat with me on the app!"));
        assertTrue(caption.contains(" @bob") && caption.contains(" @carl") && caption.contains(" @dan"));
        assertTrue(new File(activity.getFilesDir(), "share.jpg").length() > 0);
        Activity sharePage = Robolectric.buildActivity(ShareToIgmActivity.class, share).setup().get();
        tap(sharePage.findViewById(R.id.tv_share_button));
        assertEquals(1, shadowOf(sharePage).getResultCode());
        shadowOf(activity).receiveResult(share, 1, null);

        // shared: the server records the invites and the screen closes
        waitFor(() -> server.state.appData.inviteRecords().size() == 1);
        JSONArray invited = server.state.appData.inviteRecords().get(0).fields.getJSONArray("invitee_uids");
        assertEquals(3, invited.length());
        assertTrue(server.state.appData.lastInvited(server.state.igUserByName("ann").id, carl.id) > 0);
        assertFalse(tabs.getPresentedPanel() instanceof InviteView);

        // within 24 h nobody there can be invited again
        tabs.openInvite(target, true);
        waitFor(() -> shown(activity, R.id.tv_invite_prompt));
        assertEquals(activity.getString(R.string.invite_prompt_all_invited),
                ((TextView) activity.findViewById(R.id.tv_invite_prompt)).getText().toString());
        assertTrue(((InviteView) tabs.getPresentedPanel()).items.isEmpty());
    }
}
