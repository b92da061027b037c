/*
 * Robolectric UI test of the private-note error path. Setup gives bob one photo and ann 10
 * credits. The test walks to the note's send button and presses it without text. It waits for the
 * credits page in any of its three states and checks that bob's inbox stayed empty.
 */
package com.galmelin.instamessage.free.photoview;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static org.junit.Assert.assertTrue;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.profile.ProfileTestAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppUserSeed;
import stubs.server.State;

/** P7 error path: with fewer credits than a private note costs, its button opens the credits page and nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class PrivateNoteCreditsTest extends SignInHarness {
    /**
     * Set in seed; its id is used to check the inbox at the end.
     */
    State.IgUser bob;

    @Before
    public void seed() throws Exception {
        bob = server.state.addInstagramUser("bob", "bob-pass", "Bob Example");
        AppUserSeed.signedUp(server.state, bob);
        server.state.addMedia(bob.id, "at the lake");
        AppUserSeed.signedUp(server.state, server.state.igUserByName("ann")).put("gender", "f");
        // 10 credits is fewer than the 50 one note takes in PhotoViewerTest.
        server.state.mainOfInstagramUser(server.state.igUserByName("ann").id).credits = 10;
    }

    @Test
    public void tooFewCreditsOpensCreditsPage() throws Exception {
        MainActivity activity = startApp();
        MainTabsController tabs = ProfileTestAccess.signedIn(activity, "ann");
        ProfileTestAccess.openProfile(tabs, bob);
        waitFor(() -> shown(activity, R.id.tv_chat)); // bob uses the app: his photos take private notes
        // bob has one post, so a single cell is enough.
        waitFor(() -> ProfileTestAccess.shownWithId(activity.getWindow().getDecorView(), R.id.imageview).size() >= 1);
        ProfileTestAccess.clickUp(ProfileTestAccess.shownWithId(activity.getWindow().getDecorView(), R.id.imageview).get(0));
        ProfileTestAccess.await(() -> shown(activity, R.id.iv_chatoverphoto));
        ProfileTestAccess.tap(activity.findViewById(R.id.iv_chatoverphoto));
        ProfileTestAccess.await(() -> shown(activity, R.id.ok_button)); // the first time a tip comes first
        ProfileTestAccess.tap(activity.findViewById(R.id.ok_button));
        ProfileTestAccess.await(() -> shown(activity, R.id.sendbutton));
        // Send is pressed with no text entered.
        ProfileTestAccess.tap(activity.findViewById(R.id.sendbutton));
        // The credits page may be loaded, still loading or failed, so any of the three views
        // counts; the check does not depend on the credits request's result.
        ProfileTestAccess.await(() -> shown(activity, R.id.credits_content) || shown(activity, R.id.pb_credits) || shown(activity, R.id.rl_refresh_fail));
        // Checked only after the credits page shows, so a message sent on the way there would
        // still be caught.
        assertTrue(server.state.inbox(bob.id).isEmpty());
    }
}
