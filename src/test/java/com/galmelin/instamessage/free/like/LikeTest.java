/*
 * Seeds ann and bob as app users, signs in as ann, opens the first Popular profile and likes it.
 * It then unlikes from the header heart. Each step is checked on the stub server through the like
 * link's status, 1 after the like and 0 after the unlike. The UI is checked too: the button turns
 * to Like+ and back to the like layout. The client's LikeManager must also report bob as not
 * liked.
 */
package com.galmelin.instamessage.free.like;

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

import stubs.server.AppData;

/** L1: like another user from the profile (u2/like/add), then unlike from the header heart (u2/like/delete). */
@RunWith(RobolectricTestRunner.class)
public class LikeTest extends SignInHarness {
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
    public void likeThenUnlikeFromTheProfile() throws Exception {
        MainActivity activity = signedIn("ann");
        PopularTest.openPopularProfile(activity, 0);
        waitFor(() -> shown(activity, R.id.layout_unlike));
        click((View) activity.findViewById(R.id.layout_unlike).getParent());
        // The null check comes first because the link does not exist until the add request reaches
        // the server.
        waitFor(() -> server.state.appData.link(AppData.LIKE, ann, bob) != null
                && server.state.appData.link(AppData.LIKE, ann, bob).status == 1);
        waitFor(() -> shown(activity, R.id.layout_likeplus)); // liked: the button turns to Like+
        waitFor(() -> shown(activity, R.id.iv_profile_header_like));

        // The unlike goes through the header heart, not the Like+ button.
        click(activity.findViewById(R.id.iv_profile_header_like));
        waitFor(() -> server.state.appData.link(AppData.LIKE, ann, bob).status == 0);
        waitFor(() -> shown(activity, R.id.layout_unlike));
        // Checks that the client's local like state was cleared as well as the server's.
        assertEquals(false, LikeManager.getInstance().isLiked(bob));
    }
}
