/*
 * Signs in and taps each of the five tabs, checking that each becomes the selected, visible panel.
 * From the explore tab it opens the side bar as the presented panel and dismisses it. A back press
 * with a negative answer to the exit confirmation finishes the activity. Finally the account is
 * made premium on the server and SESSION_START is dispatched, after which the settings tab shows a
 * badge of 1.
 */
package com.galmelin.instamessage.free.activity;

import static com.galmelin.instamessage.free.SignInHarness.tapDialog;
import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.galmelin.instafriends.R;

import com.galmelin.instamessage.free.AppUserTest;
import com.tormerio.event.Event;
import com.tormerio.event.EventManager;
import com.tormerio.event.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the main tabs, the side bar, the exit confirmation and a tab badge. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest extends AppUserTest {

    @Test
    public void tabsSideBarExitAndBadge() throws Exception {
        MainActivity activity = signedIn("me");
        MainTabsController tabs = tabs(activity);
        int[] ids = {R.id.rl_tab_friends, R.id.rl_tab_chats, R.id.rl_tab_explore, R.id.rl_tab_profile, R.id.rl_tab_settings};
        // Tapping ids[i] must select index i, so the array order is the tab order: friends 0,
        // chats 1, explore 2, profile 3, settings 4.
        for (int i = 0; i < ids.length; i++) {
            tap(activity, ids[i]);
            assertEquals(i, tabs.findTabPanel().getSelectedIndex());
            assertTrue(tabs.findTabPanel().getSelectedPanel().getRootView().isShown());
        }

        // Explore is selected first, so the side bar is opened from that tab.
        tap(activity, R.id.rl_tab_explore);
        tap(activity, R.id.iv_button);
        assertTrue(tabs.getPresentedPanel() instanceof ToolbarHeader);
        assertTrue(activity.findViewById(R.id.left_drawer).isShown());
        tabs.getPresentedPanel().dismissPanel(false);
        // Idling the main looper lets the dismissal finish before the back press.
        shadowOf(Looper.getMainLooper()).idle();

        activity.onBackPressed();
        // The negative button of the exit confirmation is the choice the assertion expects to
        // finish the activity.
        tapDialog(activity, R.string.confirm_exit_text, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // the account turns premium: after the next profile refresh (the session validated on the
        // next foreground) the settings tab carries a badge until the bubble theme setting is seen
        server.state.mainOfInstagramUser(server.state.igUserByName("me").id).paExpire = System.currentTimeMillis() + 86400000L;
        // The premium expiry was just set one day (86400000 ms) ahead; SESSION_START acts as the
        // next foreground that refreshes the profile.
        EventManager.getInstance().dispatch(new Event(EventType.SESSION_START));
        TextView badge = (TextView) activity.findViewById(R.id.tv_settings_totalunread);
        // The badge appears only after that refresh, so the test polls until it is shown.
        waitFor(() -> badge.isShown());
        assertEquals("1", badge.getText().toString());
    }
}
