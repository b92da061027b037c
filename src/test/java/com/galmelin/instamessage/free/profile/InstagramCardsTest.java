/*
 * Robolectric UI test of ann's Instagram cards. Setup gives ann 30 photos, two followers and one
 * follow. The test checks the counts and the 8 grid cells on the profile. It opens the all-posts
 * page from the last cell and scrolls to the end until a further page loads. Then it follows the
 * header icon to the follower-tracker promotion and checks that the store intent names its
 * package.
 */
package com.galmelin.instamessage.free.profile;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.photoview.ProfilePhotosPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.State;

/** P6 Instagram cards (photos, followers, follows) and the all-posts page with paging; P8 the follower-tracker promotion. */
@RunWith(RobolectricTestRunner.class)
public class InstagramCardsTest extends SignInHarness {

    @Before
    public void seed() throws Exception {
        // ann's Instagram user is looked up before returningUser, because her id is needed for the
        // seeding below.
        State.IgUser ann = server.state.igUserByName("ann");
        ProfileSupport.returningUser(server, "ann");
        for (int i = 1; i <= 30; i++) {
            // 30 photos; the all-posts count grows after scrolling, so the first page holds fewer
            // than 30.
            server.state.addMedia(ann.id, "photo " + i);
        }
        State.IgUser bob = server.state.addInstagramUser("bob", "bob-pass", "Bob Example");
        State.IgUser cat = server.state.addInstagramUser("cat", "cat-pass", "Cat Example");
        // bob and cat follow ann, and ann follows bob, giving the 2 followers and 1 follow
        // asserted below.
        server.state.follow(bob.id, ann.id);
        server.state.follow(cat.id, ann.id);
        server.state.follow(ann.id, bob.id);
    }

    @Test
    public void cardsAllPostsAndFollowerTracker() throws Exception {
        MainActivity activity = startApp();
        MainTabsController tabs = ProfileSupport.signedIn(activity, "ann");
        tabs.selectProfileTab();
        // The photo count is the signal that the cards have loaded; the other two counts are then
        // read directly.
        waitFor(() -> "30".equals(text(activity, R.id.tv_photos_count)));
        assertEquals("2", text(activity, R.id.tv_followers_count));
        assertEquals("1", text(activity, R.id.tv_following_count));
        // Exactly 8 cells on the card, the last being "see more".
        waitFor(() -> cells(activity).size() == 8);

        ProfileSupport.clickUp(cells(activity).get(7)); // "see more"
        // The new page is the top page of the panel presenting the profile.
        ProfileSupport.await(() -> tabs.getProfilePage().findPresentingPanel().getTopPage() instanceof ProfilePhotosPage);
        ProfilePhotosPage page = (ProfilePhotosPage) tabs.getProfilePage().findPresentingPanel().getTopPage();
        // The adapter is set later, so it is awaited before the grid is used.
        ProfileSupport.await(() -> ((ListView) page.getRootView().findViewById(R.id.gridview)).getAdapter() != null);
        ListView grid = (ListView) page.getRootView().findViewById(R.id.gridview);
        int firstPage = grid.getAdapter().getCount();
        // Selecting the last item scrolls to the end and starts loading the next page.
        grid.setSelection(grid.getAdapter().getCount() - 1); // scrolled to the end: the next page loads
        ProfileSupport.await(() -> grid.getAdapter().getCount() > firstPage);

        ProfileSupport.tapHeaderIcon(page);
        ProfileSupport.await(() -> shown(activity, R.id.layout_follow_track));
        ProfileSupport.tap(activity.findViewById(R.id.layout_follow_track));
        ProfileSupport.await(() -> shown(activity, R.id.tv_btn_try_followers));
        ProfileSupport.tap(activity.findViewById(R.id.tv_btn_try_followers));
        // The next started activity is the store intent, whose data names the follower tracker's
        // package.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertTrue(String.valueOf(market.getData()).contains("com.galmelin.followertracker"));
    }

    static String text(MainActivity activity, int id) {
        // Reads a TextView's text as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<android.view.View> cells(MainActivity activity) {
        // Looks for cells only inside the cards view, passing a new list for shownWithId to fill.
        return ProfileSupport.shownWithId(activity.findViewById(R.id.profile_instagram_cards), R.id.imageview, new java.util.ArrayList<android.view.View>());
    }
}
