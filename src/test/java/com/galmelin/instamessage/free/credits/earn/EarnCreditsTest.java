/*
 * Drives the earn-credits page against a stub server that is up before the app starts. Ann follows
 * bob and carl, who both use the app, and she opens the free-credits row of the credits page. The
 * test then uses the page's three items in turn. The offer wall changes nothing. The daily
 * check-in grants 10 credits only once, and its alert is closed. The invite item opens the
 * template invite with both friends tagged; sharing through the share activity records one invite
 * listing both of them. Rows are always reached through shownRow, which scrolls a row into view as
 * a user would.
 */
package com.galmelin.instamessage.free.credits.earn;

import com.galmelin.instamessage.free.credits.ServerFirstTest;
import static com.galmelin.instamessage.free.SignInHarness.*;
import static com.galmelin.instamessage.free.credits.CreditsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignedInScenario;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.invite.InviteTemplateView;
import com.galmelin.instamessage.free.invite.ShareToIgmActivity;
import com.eltevia.navigation.PageStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.State;

/** K4: earn free credits from the credits page: offer wall (stand-in), daily check-in, invite of one's friends. */
@RunWith(RobolectricTestRunner.class)
public class EarnCreditsTest extends ServerFirstTest {

    @Test
    public void offerWallCheckInAndInvite() throws Exception {
        // ann follows two people who use the app: her friends
        State.IgUser bob = SignedInScenario.appUser(server, "bob", Double.NaN, 0, "m");
        State.IgUser carl = SignedInScenario.appUser(server, "carl", Double.NaN, 0, "m");
        server.state.follow(server.state.igUserByName("ann").id, bob.id);
        server.state.follow(server.state.igUserByName("ann").id, carl.id);
        // Ann signs in after the follows are stored, so the app finds both friends.
        MainActivity activity = SignedInScenario.signedIn("ann");
        MainTabsController tabs = activity.getMainTabs();
        tabs.selectProfileTab();
        waitFor(() -> shown(activity, R.id.tv_credits_count));
        tap(activity.findViewById(R.id.tv_credits_count));
        PageStack stack = tabs.getProfilePage().findPresentingPanel();
        waitFor(() -> shown(activity, R.id.lv_credits_add_list));
        ListView products = (ListView) activity.findViewById(R.id.lv_credits_add_list);
        // The wait requires the list to be at the top, so child 0 is the free-credits row.
        waitFor(() -> products.getChildCount() > 0 && products.getFirstVisiblePosition() == 0);
        View free = products.getChildAt(0).findViewById(R.id.free_mask);
        assertTrue(free.isShown());
        tap(free);
        waitFor(() -> stack.getTopPage() instanceof EarnCreditsPage);
        EarnCreditsPage page = (EarnCreditsPage) stack.getTopPage();
        // The page's list view wraps an ExpandableListView held in its private listView field,
        // which field reads by reflection.
        ExpandableListView list = (ExpandableListView) field(page.getRootView().findViewById(R.id.lv_free_credits_list), "listView");
        assertEquals(3, ((java.util.List) field(page, "items")).size());
        // Item order in the list is tons at child 0, invite at child 1 and daily at child 2.
        assertEquals(activity.getString(R.string.earn_free_credit_tons), text(shownRow(list, 0), R.id.tv_cell_title));
        assertEquals(activity.getString(R.string.earn_free_credit_daily), text(shownRow(list, 2), R.id.tv_cell_title));
        assertEquals(activity.getString(R.string.earn_free_credit_invite), text(shownRow(list, 1), R.id.tv_cell_title));

        // the offer wall stand-in has no offers: nothing changes
        tap(shownRow(list, 0).findViewById(R.id.rl_cell_root));
        // The same top page shows that tapping the empty offer wall pushed nothing.
        assertTrue(stack.getTopPage() == page);

        // the daily check-in: the server grants today's credits once
        State.IgUser ann = server.state.igUserByName("ann");
        tap(shownRow(list, 2).findViewById(R.id.rl_cell_root));
        // Ann starts from 0 credits, so 10 on both the app and the server is one day's check-in.
        waitFor(() -> AccountManager.getCredits() == 10);
        assertEquals(10, server.state.mainOfInstagramUser(ann.id).credits);
        assertTrue(CreditsManager.isCheckedInToday());
        tap(shownRow(list, 2).findViewById(R.id.rl_cell_root));
        // A second tap on the same day must leave the server balance at 10.
        shadowIdle();
        assertEquals(10, server.state.mainOfInstagramUser(ann.id).credits);

        // the check-in alert is closed, as a user would
        waitFor(() -> shown(activity, R.id.tv_dialog_done));
        tap(activity.findViewById(R.id.tv_dialog_done));
        waitFor(() -> !shown(activity, R.id.tv_dialog_done));

        // invite friends opens the template invite for the user's own friends: both listed and tagged, then sent
        tap(shownRow(list, 1).findViewById(R.id.rl_cell_root));
        waitFor(() -> tabs.getPresentedPanel() instanceof InviteTemplateView);
        InviteTemplateView view = (InviteTemplateView) tabs.getPresentedPanel();
        // Both followed friends are listed, and both are counted as invited without any tap.
        waitFor(() -> view.items.size() == 2);
        assertEquals(2, view.invitedCount);
        assertFalse(shown(activity, R.id.tv_invite_prompt));
        assertTrue(shown(activity, R.id.iv_invite_friend_enable));
        tap(activity.findViewById(R.id.iv_invite_friend_enable));
        // The share screen is started for a result, and its intent carries the caption with the
        // tags.
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(share.getStringExtra("captionText").contains(" @bob") && share.getStringExtra("captionText").contains(" @carl"));
        Activity sharePage = Robolectric.buildActivity(ShareToIgmActivity.class, share).setup().get();
        tap(sharePage.findViewById(R.id.tv_share_button));
        // The share activity's result code is handed back to the main activity, which is what
        // completes the invite.
        shadowOf(activity).receiveResult(share, shadowOf(sharePage).getResultCode(), null);
        waitFor(() -> server.state.appData.inviteRecords().size() == 1);
        // Joining the invitee ids lets one contains check look for each friend.
        String invited = server.state.appData.inviteRecords().get(0).fields.getJSONArray("invitee_uids").join(",");
        assertTrue(invited.contains(bob.id) && invited.contains(carl.id));
    }

    /** The row the list shows for item child of group 0, scrolled to first if need be, as a user would. */
    static View shownRow(ExpandableListView list, int child) throws Exception {
        // Flat positions also count group rows, so a child's list position differs from its index.
        // For example, with group 0's header at position 0, child 2 is at position 3.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        waitFor(() -> list.getChildCount() > 0);
        // Scrolls only when the row is outside the visible range.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
        }
        waitFor(() -> list.getFirstVisiblePosition() <= position && list.getLastVisiblePosition() >= position);
        // Children exist only for visible rows, so the position is offset by the first visible
        // one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(row.isShown() && row.findViewById(R.id.rl_cell_root).isShown());
        return row;
    }

    /**
     * Reads the text of the TextView with this id under root.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void shadowIdle() throws InterruptedException {
        // Gives work on other threads time to post to the main looper, then runs everything queued
        // there.
        Thread.sleep(300);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
