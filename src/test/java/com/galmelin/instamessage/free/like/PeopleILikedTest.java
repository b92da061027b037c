/*
 * Checks the settings list of people the user liked, in two tests. In the first, ann has liked bob
 * and then cat on the server, and the list, synced after sign-in, must show cat before bob. In the
 * second, dan starts with no likes and sees the empty-list message. He likes the first Popular
 * profile, and returning to the settings tab must show one entry with the message gone. The list
 * names are read with the names helper, using the list's id and the row's name id.
 */
package com.galmelin.instamessage.free.like;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

import java.util.List;

import stubs.server.AppUserSeed;

/** L4: Settings → people I liked: the likes synced from the server (u2/like active box), newest first. */
@RunWith(RobolectricTestRunner.class)
public class PeopleILikedTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        String ann = appUser(server, "ann", Double.NaN, 0, null).id;
        // bob is liked before cat, so newest-first order puts cat first.
        AppUserSeed.like(server.state, ann, appUser(server, "bob", Double.NaN, 0, "m").id);
        AppUserSeed.like(server.state, ann, appUser(server, "cat", Double.NaN, 0, "f").id);
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void settingsListsThePeopleILiked() throws Exception {
        MainActivity activity = signedIn("ann");
        tap(activity, R.id.rl_tab_settings);
        tapText(activity, R.string.settings_likelist_item);
        // Waits for both names, because the list can be shown before the synced likes arrive.
        waitFor(() -> shown(activity, R.id.lv_like_list) && names(activity, R.id.lv_like_list, R.id.tv_likelist_name).size() == 2);
        assertEquals(List.of("cat", "bob"), names(activity, R.id.lv_like_list, R.id.tv_likelist_name));
    }

    @Test
    public void aLikeFillsTheEmptyList() throws Exception {
        // dan has no likes, so his list starts empty.
        appUser(server, "dan", Double.NaN, 0, "m");
        MainActivity activity = signedIn("dan");
        tap(activity, R.id.rl_tab_settings);
        tapText(activity, R.string.settings_likelist_item);
        waitFor(() -> shown(activity, R.id.tv_likeList_nobody));
        PopularTest.openPopularProfile(activity, 0);
        waitFor(() -> shown(activity, R.id.layout_unlike));
        click((View) activity.findViewById(R.id.layout_unlike).getParent());
        waitFor(() -> shown(activity, R.id.layout_likeplus));
        // The assertions follow without a wait: on return to the settings tab the list must
        // already hold the new like.
        tap(activity, R.id.rl_tab_settings);
        assertEquals(1, names(activity, R.id.lv_like_list, R.id.tv_likelist_name).size());
        assertFalse(shown(activity, R.id.tv_likeList_nobody));
        tapIconBeside(activity, R.string.likelist);
        signOut(activity); // the class's other test signs in as ann
    }
}
