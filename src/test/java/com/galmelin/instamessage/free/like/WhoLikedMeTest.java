/*
 * Robolectric UI test of ann's "who liked me" list. Setup seeds the stub server with ann and two
 * users who each like her. The test then signs ann in and opens her likers list from the profile
 * tab. It hides the first liker through a simulated context menu and finds that liker alone in the
 * hidden-users list. It unhides the liker and reopens the likers list to see both rows again.
 * contextItem stands in for the long-press the system would deliver, so both lists go through the
 * activity's own context handler.
 */
package com.galmelin.instamessage.free.like;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import stubs.server.AppUserSeed;

/** L5: own profile → who liked me (u2/like passive box); hide a liker; the hidden likers list; unhide. */
@RunWith(RobolectricTestRunner.class)
public class WhoLikedMeTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        // Only ann's id is kept, because both likes below point at it.
        String ann = appUser(server, "ann", Double.NaN, 0, null).id;
        // bob and cat each record a like of ann, so her likers list should end up with exactly two
        // rows.
        AppUserSeed.like(server.state, appUser(server, "bob", Double.NaN, 0, "m").id, ann);
        AppUserSeed.like(server.state, appUser(server, "cat", Double.NaN, 0, "f").id, ann);
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void likersListHideAndUnhide() throws Exception {
        MainActivity activity = signedIn("ann");
        tap(activity, R.id.rl_tab_profile);
        // The arrow shows once the profile tab has loaded; the click is then sent to the arrow's
        // parent view, not the arrow itself.
        waitFor(() -> shown(activity, R.id.iv_like_arrow));
        click((View) activity.findViewById(R.id.iv_like_arrow).getParent());
        waitFor(() -> names(activity, R.id.lv_like_list, R.id.tv_likelist_name).size() == 2);
        // The order is captured rather than assumed, so later checks compare against whatever
        // order the list first showed.
        List<String> likers = names(activity, R.id.lv_like_list, R.id.tv_likelist_name);

        // Hides the liker in row 0, the first name in likers.
        contextItem(activity, R.id.lv_like_list, 0, R.id.menuitem_likerlist_context_hide);
        // subList(1, 2) is the one-element list holding the second liker, the only one left after
        // row 0 is hidden.
        waitFor(() -> names(activity, R.id.lv_like_list, R.id.tv_likelist_name).equals(likers.subList(1, 2)));

        click(icon(activity, R.drawable.selector_menu));
        tap(activity, R.id.tv_hidden_users_list);
        // The hidden list must hold exactly the liker just hidden, subList(0, 1).
        waitFor(() -> names(activity, R.id.lv_likder_hidden_users_list, R.id.buddyitem_username).equals(likers.subList(0, 1)));
        contextItem(activity, R.id.lv_likder_hidden_users_list, 0, R.id.menuitem_likerlist_context_unhide);
        // Unhiding row 0 empties the hidden list.
        waitFor(() -> names(activity, R.id.lv_likder_hidden_users_list, R.id.buddyitem_username).isEmpty());
        // the unhidden liker is stored as shown again: the likers list, opened anew, has both
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        settle();
        waitFor(() -> shown(activity, R.id.iv_like_arrow));
        click((View) activity.findViewById(R.id.iv_like_arrow).getParent());
        // Both likers are back, so the unhide was saved, not only removed from the hidden list on
        // screen.
        waitFor(() -> names(activity, R.id.lv_like_list, R.id.tv_likelist_name).size() == 2);
    }

    /** What the system hands the activity when the user long-presses row `position` and picks `item`. */
    static void contextItem(MainActivity activity, int list, int position, int item) {
        // The list is looked up in the activity by id; row and item ids come from the caller.
        ListView listView = (ListView) activity.findViewById(list);
        // ListView children are only the rows on screen, so the adapter position is shifted by the
        // first visible position and the header count. For example, position 0 with nothing
        // scrolled and one header gives child 1.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition() + listView.getHeaderViewsCount());
        // The info carries the row view, its position and its item id, as a real long-press would.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, listView.getItemIdAtPosition(position));
        // An anonymous RoboMenuItem returns that info from getMenuInfo; the handler reads it there
        // to know which row was chosen.
        activity.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // Drains the main looper so work posted by the handler has run before the caller's next
        // wait.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
