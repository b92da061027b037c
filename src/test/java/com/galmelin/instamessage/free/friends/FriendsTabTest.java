/*
 * Seeds ann following eleven app users, reg01 to reg11, and 101 Instagram-only accounts, ig001 to
 * ig101, then drives the friends tab. Group 1 of the expandable list first shows ten friends plus
 * a "see all" row, and clicking that row shows all eleven. Scrolling to the end loads the next
 * page of non-app follows, and the refresh button picks up a username changed on the server.
 * FriendsTab's list fields and adapter are read directly to check each stage.
 */
package com.galmelin.instamessage.free.friends;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ExpandableListView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.server.State;

/**
 * the friends tab lists the people I follow who use the app (buddy query) with "see all" after
 * 10, the others paged on scroll, and the refresh button updates friend info (user/query_list).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest extends SignInHarness {
    /**
     * Kept so its server record can be renamed before the refresh.
     */
    State.IgUser reg01;

    @Before
    public void start() throws Exception {
        State.IgUser ann = appUser(server, "ann", Double.NaN, 0, null);
        for (int i = 1; i <= 11; i++) {
            // %02d zero-pads the number, giving reg01 to reg11.
            State.IgUser friend = appUser(server, String.format("reg%02d", i), Double.NaN, 0, "f");
            server.state.follow(ann.id, friend.id);
            // Holds the first friend; later iterations pass reg01 through unchanged.
            reg01 = i == 1 ? friend : reg01;
        }
        for (int i = 1; i <= 101; i++) {
            String name = String.format("ig%03d", i);
            State.IgUser other = server.state.igUserByName(name);
            // Reuses an account the server state already knows and creates it only when the name
            // is missing.
            server.state.follow(ann.id, (other != null ? other : server.state.addInstagramUser(name, "x", name)).id);
        }
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void friendsSeeAllPagingAndRefresh() throws Exception {
        MainActivity activity = signedIn("ann");
        tap(activity, R.id.rl_tab_friends);
        FriendsTab friends = tabs(activity).getFriendsPage();
        // pageFriends holds the non-app follows loaded so far: 89 of the 101 after the first load,
        // and all 101 after scrolling.
        waitFor(() -> friends.friendList.size() == 11 && friends.pageFriends.size() == 89);
        assertEquals(11, friends.listAdapter.getChildrenCount(1)); // 10 friends and "see all"
        ExpandableListView list = friends.friendsListView;
        // Advances the main looper clock 600 ms so delayed UI work runs before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The packed position of group 1, child 10 (the eleventh child, the "see all" row) is
        // turned into a flat list position for performItemClick.
        list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 10)), 0);
        // The count is 11 both before and after the click, so the isSeeAllRow check below is what
        // shows that reg11 replaced the "see all" row.
        assertEquals(11, friends.listAdapter.getChildrenCount(1)); // all 11 friends now
        assertTrue(!friends.isSeeAllRow(1, 10));

        list.setSelection(list.getCount() - 1); // the user scrolls to the end: the next page of follows
        waitFor(() -> friends.pageFriends.size() == 101);

        // The rename happens only on the server, so the client sees it only after a refresh.
        server.state.appUser(reg01.id).put("username", "reg01-renamed");
        click(activity.findViewById(R.id.iv_refresh_friends));
        // The wait reads entry 0 of friendList as reg01.
        waitFor(() -> "reg01-renamed".equals(((UserProfile) friends.friendList.get(0)).attributes.username));
    }
}
