/*
 * Searches "bob" from explore, which matches the app user bob and bobby, who is only on Instagram.
 * The test checks that bob's row shows chat and bobby's row shows invite. Tapping bob's row pushes
 * a ProfilePage, chat presents a MiniChatView, and invite presents an InviteTemplateView.
 * topPresented, rows, listOf and find are static helpers that NearbyTest also reuses.
 */
package com.galmelin.instamessage.free.explore;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.minichat.MiniChatView;
import com.galmelin.instamessage.free.invite.InviteTemplateView;
import com.galmelin.instamessage.free.profile.ProfilePage;
import com.eltevia.navigation.PageStack;
import com.eltevia.navigation.Panel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/** search users (explore/u3/search): a result opens the profile; chat with a user of the app, invite another. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        appUser(server, "ann", Double.NaN, 0, null);
        appUser(server, "bob", Double.NaN, 0, "m");
        // bobby is added only when the server state lacks him, so no second Instagram user with
        // the same name is created.
        if (server.state.igUserByName("bobby") == null) {
            server.state.addInstagramUser("bobby", "x", "Bobby Example"); // not a user of the app
        }
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void searchOpensProfileChatAndInvite() throws Exception {
        MainActivity activity = signedIn("ann");
        tap(activity, R.id.rl_tab_explore);
        click(icon(activity, R.drawable.selector_search));
        EditText input = (EditText) activity.findViewById(R.id.edit_search);
        input.setText("bob");
        // Only the key-up of Enter is dispatched to submit the search.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // "bob" matches both bob and bobby, so two rows are expected.
        waitFor(() -> rows(activity).size() == 2);
        Map<String, View> rows = rows(activity);
        // A user of the app gets the chat button and a non-user the invite button.
        assertEquals(View.VISIBLE, rows.get("bob").findViewById(R.id.buddyitem_chat).getVisibility());
        assertEquals(View.VISIBLE, rows.get("bobby").findViewById(R.id.buddyitem_invite).getVisibility());

        PageStack stack = (PageStack) tabs(activity).getExplorePage().getParentPanel();
        ListView results = listOf(rows.get("bob"));
        // performItemClick needs the row's current position in the list.
        results.performItemClick(rows.get("bob"), results.getPositionForView(rows.get("bob")), 0);
        assertTrue(stack.getTopPage() instanceof ProfilePage);
        click(rows.get("bob").findViewById(R.id.buddyitem_chat));
        assertTrue(topPresented(activity) instanceof MiniChatView); // this screen chats in a mini chat
        click(rows.get("bobby").findViewById(R.id.buddyitem_invite));
        assertTrue(topPresented(activity) instanceof InviteTemplateView);
    }

    /**
     * Follows getPresentedPanel from the tabs panel to the deepest presented panel; with nothing
     * presented it returns the tabs panel itself.
     */
    public static Panel topPresented(MainActivity activity) {
        Panel p = tabs(activity);
        while (p.getPresentedPanel() != null) {
            p = p.getPresentedPanel();
        }
        return p;
    }

    /** The result rows on screen by username. */
    static Map<String, View> rows(MainActivity activity) {
        // A LinkedHashMap keeps the on-screen order, and a repeated username overwrites the
        // earlier row.
        Map<String, View> rows = new LinkedHashMap<String, View>();
        View list = activity.findViewById(R.id.lv_search);
        // lv_search may wrap the list, so find searches its subtree; when either is absent the
        // result is an empty map.
        ListView results = list == null ? null : find(list);
        for (int i = 0; results != null && i < results.getChildCount(); i++) {
            TextView name = (TextView) results.getChildAt(i).findViewById(R.id.buddyitem_username);
            // Rows whose name view is missing or not shown are skipped.
            if (name != null && name.isShown()) {
                rows.put(name.getText().toString(), results.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * The cast assumes the row's direct parent is the ListView.
     */
    static ListView listOf(View row) {
        return (ListView) row.getParent();
    }

    /**
     * Depth-first: it returns v when it is a ListView, otherwise the first one found among the
     * children. The loop condition ends at once for leaf views.
     */
    static ListView find(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView f = find(((ViewGroup) v).getChildAt(i));
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
