/*
 * Seeds a stub server in which ann is followed by bob, who uses the app, and by eight
 * Instagram-only accounts fan1 to fan8, then signs in as ann and walks from her profile's
 * followers card to the full follower list. The card's grid is located by scanning the window's
 * decor view for a shown view with the gridview id. Its eighth cell is clicked through its first
 * descendant that has a click listener. The adapter's UserProfile rows are then read into names,
 * and the rows for bob and fan1 are scrolled to and checked for chat and invite.
 */
package com.galmelin.instamessage.free.follow;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.invite.InviteTemplateView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.State;

/** own profile → followers card → all followers (relation/buddy/query): chat with users of the app, invite the others. */
@RunWith(RobolectricTestRunner.class)
public class FollowersTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        // ann is the signed-in user whose followers are listed; nine accounts end up following
        // her.
        State.IgUser ann = appUser(server, "ann", Double.NaN, 0, null);
        // bob is created as an app user and follows ann, so his row must offer chat.
        server.state.follow(appUser(server, "bob", Double.NaN, 0, "m").id, ann.id);
        for (int i = 1; i <= 8; i++) {
            // The name is looked up first so a fan already present in the server state is reused,
            // and addInstagramUser runs only for a missing name.
            State.IgUser fan = server.state.igUserByName("fan" + i);
            server.state.follow((fan != null ? fan : server.state.addInstagramUser("fan" + i, "x", "Fan " + i)).id, ann.id);
        }
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void followersListChatAndInvite() throws Exception {
        MainActivity activity = signedIn("ann");
        tap(activity, R.id.rl_tab_profile);
        tap(activity, R.id.profile_info2); // the followers card
        // Each poll calls shownGrid again, so it sees the grid attached at that moment; the null
        // check guards the first call. The cell at index 7 must be shown before it is clicked.
        waitFor(() -> shownGrid(activity) != null && shownGrid(activity).getChildAt(7).isShown());
        click(clickable(shownGrid(activity).getChildAt(7))); // the last cell opens the whole list
        ListView list = (ListView) activity.findViewById(R.id.lv_follow);
        // Only a lower bound is awaited because the adapter may hold rows other than UserProfile,
        // which the loop below skips.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 9);
        List<String> all = new java.util.ArrayList<String>();
        // Usernames are collected in adapter order from profile rows only.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof UserProfile) {
                all.add(((UserProfile) row).attributes.username);
            }
        }
        // 9 is bob plus fan1 to fan8.
        assertEquals(9, all.size());
        assertTrue(all.contains("bob") && all.contains("fan8"));

        list.setSelection(all.indexOf("bob")); // the user scrolls to bob: a user of the app, so chat
        // Idling the main looper lets the selection lay out, so child 0 of the list is the
        // selected row.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View bobRow = list.getChildAt(0);
        assertEquals("bob", ((android.widget.TextView) bobRow.findViewById(R.id.buddyitem_username)).getText().toString());
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.buddyitem_chat).getVisibility());
        list.setSelection(all.indexOf("fan1")); // fan1 does not use the app: invite
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // An invite click should make the tab controller present an InviteTemplateView.
        click(list.getChildAt(0).findViewById(R.id.buddyitem_invite));
        assertTrue(tabs(activity).getPresentedPanel() instanceof InviteTemplateView);
    }

    /**
     * Returns the first shown gridview found in a depth-first, parent-before-children walk, or
     * null when none is shown.
     */
    static ViewGroup shownGrid(MainActivity activity) {
        List<View> grids = new java.util.ArrayList<View>();
        collect(activity.getWindow().getDecorView(), grids);
        return grids.isEmpty() ? null : (ViewGroup) grids.get(0);
    }

    /**
     * Descends through first children until it reaches a view with a click listener or a view that
     * is not a group, and returns that view even if it has no listener.
     */
    static View clickable(View v) {
        while (!v.hasOnClickListeners() && v instanceof ViewGroup) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        return v;
    }

    /**
     * Recursion visits a view before its children; a gridview that is not shown is not added, but
     * its children are still searched. The loop tests instanceof on every pass, so a plain View
     * runs zero iterations.
     */
    private static void collect(View v, List<View> out) {
        if (v.getId() == R.id.gridview && v.isShown()) {
            out.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
