/*
 * Signs in with location off, saves a complete profile, and opens explore's location-off grid,
 * where mike and fran appear. It then picks the girl option from the filter icon. The grid must
 * drop to fran alone, and AccountManager must keep FEMALE as the explore filter gender.
 */
package com.galmelin.instamessage.free.explore;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** the gender filter (title-bar icon) reloads explore with filter{gender} (needs a complete profile). */
@RunWith(RobolectricTestRunner.class)
public class GenderFilterTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        // Location providers are off, so explore shows locationOffTab, whose adapter the test
        // reads.
        appUser(server, "ann", Double.NaN, 0, null);
        appUser(server, "mike", Double.NaN, 0, "m");
        appUser(server, "fran", Double.NaN, 0, "f");
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void femaleFilterShowsOnlyWomen() throws Exception {
        MainActivity activity = signedIn("ann");
        // a profile completed earlier on this device (the profile editor keeps it in AccountManager)
        UserProfile me = AccountManager.getProfile();
        // Every attribute is filled in and saved so that isProfileComplete is true; with an
        // incomplete profile the filter brings the prompt instead, as GenderPromptTest shows.
        me.attributes.gender = "m";
        me.attributes.dob = "631238400000";
        me.attributes.sign = "hi";
        me.attributes.hobby = "chess";
        me.attributes.bio = "about me";
        me.bio = "about me";
        me.attributes.cover = "covers/ann.jpg";
        AccountManager.saveProfile(me);
        assertTrue(AccountManager.isProfileComplete());
        tap(activity, R.id.rl_tab_explore);
        LbsOffView grid = tabs(activity).getExplorePage().locationOffTab;
        // Before filtering, group 1 holds mike and fran; waiting for item 1 makes sure both cells
        // are loaded.
        waitFor(() -> grid.adapter.getGroupSize(1) == 2 && grid.adapter.getItem(1, 1) != null);

        click(icon(activity, R.drawable.selector_filter));
        tap(activity, R.id.rl_radio_girl);
        // After the girl option, group 1 shrinks to a single loaded user.
        waitFor(() -> grid.adapter.getGroupSize(1) == 1 && grid.adapter.getItem(1, 0) != null);
        assertEquals("fran", ((UserProfile) grid.adapter.getItem(1, 0)).attributes.username);
        assertEquals(Gender.FEMALE, AccountManager.getExploreFilterGender());
    }
}
