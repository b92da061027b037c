/*
 * Gives ann 250 credits and has her like bob through likedProfile. She then sends a Like+ from his
 * profile and waits for three effects in turn. The server's credits must drop, the success toast
 * must appear, and the local credit count must match. likedProfile is static and takes both ids as
 * arguments, so LikePlusNoCreditsTest reuses the same path into a liked profile.
 */
package com.galmelin.instamessage.free.like;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.explore.PopularTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppData;

/** L2: Like+ from a liked profile costs credits (u2/likeplus/add). */
@RunWith(RobolectricTestRunner.class)
public class LikePlusTest extends SignInHarness {
    String ann;
    String bob;

    @Before
    public void start() throws Exception {
        ann = appUser(server, "ann", Double.NaN, 0, null).id;
        bob = appUser(server, "bob", Double.NaN, 0, "m").id;
        // With 250 credits, a single Like+ leaves 150 on the server, so it costs 100.
        server.state.mainOfInstagramUser(ann).credits = 250;
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void likePlusCostsCredits() throws Exception {
        MainActivity activity = likedProfile(ann, bob);
        click((View) activity.findViewById(R.id.layout_likeplus).getParent());
        waitFor(() -> shown(activity, R.id.sendbutton));
        click(activity.findViewById(R.id.sendbutton));
        // The server balance is awaited first, then the toast; after both, the local
        // AccountManager value is checked against the same 150.
        waitFor(() -> server.state.mainOfInstagramUser(ann).credits == 150);
        waitFor(() -> activity.getString(R.string.likeplus_send_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(150, AccountManager.getCredits());
        // The like link's contribute is 1 from the plain like plus LIKE_PLUS_CONTRIBUTE from the
        // Like+.
        assertEquals(1 + stubs.server.LikeApi.LIKE_PLUS_CONTRIBUTE, server.state.appData.link(AppData.LIKE, ann, bob).contribute);
    }

    /** Signs in, opens bob's profile from Popular and likes him; returns once the button offers Like+. */
    static MainActivity likedProfile(String ann, String bob) throws Exception {
        // Static and given the ids as parameters because it has no access to a test instance's
        // fields.
        MainActivity activity = signedIn("ann");
        PopularTest.openPopularProfile(activity, 0);
        waitFor(() -> shown(activity, R.id.layout_unlike));
        // The like is clicked through the parent of layout_unlike.
        click((View) activity.findViewById(R.id.layout_unlike).getParent());
        // Waits for the server to record the like before checking that the button changed.
        waitFor(() -> server.state.appData.link(AppData.LIKE, ann, bob) != null);
        waitFor(() -> shown(activity, R.id.layout_likeplus));
        return activity;
    }
}
