/*
 * Signs in with three users, where ann follows star. It opens the Popular page through
 * openPopularProfile and checks the listed users, the order, and the picture. It also checks that
 * the ProfilePage pushed on the explore PageStack shows the tapped user.
 */
package com.galmelin.instamessage.free.explore;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.profile.ProfilePage;
import com.eltevia.navigation.PageStack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.State;

/** the Popular page (u3/popular) lists users with their Instagram pictures; a cell opens the profile. */
@RunWith(RobolectricTestRunner.class)
public class PopularTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        State.IgUser ann = appUser(server, "ann", Double.NaN, 0, null);
        State.IgUser star = appUser(server, "star", Double.NaN, 0, "f");
        appUser(server, "quiet", Double.NaN, 0, "m");
        // star gets one follower and quiet none, so star is expected first in a most-followers
        // order.
        server.state.follow(ann.id, star.id);
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void popularPageListsUsersAndOpensAProfile() throws Exception {
        MainActivity activity = signedIn("ann");
        openPopularProfile(activity, 0);
        ExplorePage explore = tabs(activity).getExplorePage();
        // Pager item 1 is the Popular page opened by the tab click.
        assertEquals(1, explore.pager.getCurrentItem());
        // Two users are listed out of three: star and quiet, without the signed-in ann.
        assertEquals(2, explore.popularTab.adapter.getGroupSize(0));
        UserProfile first = (UserProfile) explore.popularTab.adapter.getItem(0, 0);
        assertEquals("star", first.attributes.username); // most followers first
        assertEquals(server.state.igUserByName("star").profilePicture, first.attributes.profilePicture);
        // The profile opens on the PageStack that hosts explore, so its top page is read there.
        Object top = ((PageStack) explore.getParentPanel()).getTopPage();
        assertTrue(top instanceof ProfilePage);
        assertEquals("star", ((ProfilePage) top).getUser().attributes.username);
    }

    /** Explore tab → Popular → the cell's picture: the profile the app opens from there. */
    public static void openPopularProfile(MainActivity activity, int index) throws Exception {
        tap(activity, R.id.rl_tab_explore);
        // The tab strip's first child holds the tab views, and its second child (index 1) is the
        // Popular tab.
        click(((ViewGroup) ((ViewGroup) activity.findViewById(R.id.pagerSlidingTabStrip)).getChildAt(0)).getChildAt(1));
        ExplorePage explore = tabs(activity).getExplorePage();
        // The wait requires more than index items and a loaded item at index, so a short or
        // still-loading list keeps it waiting.
        waitFor(() -> explore.popularTab.adapter.getGroupSize(0) > index && explore.popularTab.adapter.getItem(0, index) != null);
        // The tap targets the cell panel's image view, not the row.
        click(explore.popularTab.adapter.getPanelAt(0, index).getView().findViewById(R.id.imageview));
    }
}
