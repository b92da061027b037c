/*
 * Signs in as ann and opens bob's profile from Popular. It taps the follow button twice and checks
 * the stub server after each tap: the first tap must give "follows" and exactly one Follow_User
 * push to bob, and the second must give "none".
 */
package com.galmelin.instamessage.free.follow;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.explore.PopularTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** follow and unfollow a user from the profile (Instagram relationship); a follow notifies them (notification/pub). */
@RunWith(RobolectricTestRunner.class)
public class FollowButtonTest extends SignInHarness {
    String ann;
    String bob;

    @Before
    public void start() throws Exception {
        ann = appUser(server, "ann", Double.NaN, 0, null).id;
        bob = appUser(server, "bob", Double.NaN, 0, "m").id;
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void followThenUnfollowFromTheProfile() throws Exception {
        MainActivity activity = signedIn("ann");
        // bob is the only other user, so the first Popular cell is his profile.
        PopularTest.openPopularProfile(activity, 0);
        waitFor(() -> shown(activity, R.id.tv_follow_button));
        // The clickable element is the parent of the follow label.
        View button = (View) activity.findViewById(R.id.tv_follow_button).getParent();
        // Each tap waits until the button is clickable, so no tap lands while it is turned off.
        waitFor(button::isClickable);
        click(button);
        waitFor(() -> "follows".equals(server.state.outgoingStatus(ann, bob)));
        // Exactly one push reaches bob; the unfollow step does not check pushes.
        waitFor(() -> server.state.appData.pushesTo(bob).size() == 1);
        assertEquals("Follow_User", server.state.appData.pushesTo(bob).get(0).action);

        waitFor(button::isClickable);
        click(button);
        waitFor(() -> "none".equals(server.state.outgoingStatus(ann, bob)));
    }
}
