/*
 * Counterpart of the premium picker test: after seeding, with no premium expiry set, the bubbles
 * screen shows the not-premium banner. Tapping the crown theme raises the upgrade dialog, and
 * pressing its upgrade button must leave a CreditsPanel in the main panel.
 */
package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.credits.CreditsPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** without premium the bubble picker answers a VIP theme with the upgrade alert, whose Upgrade opens the premium page. */
@RunWith(RobolectricTestRunner.class)
public class BubbleUpgradeAlertTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
    }

    @Test
    public void vipThemeNeedsPremium() throws Exception {
        MainActivity activity = signedIn();
        activity.findViewById(R.id.rl_tab_settings).performClick();
        waitFor(() -> shown(activity, R.id.lv_settings_list));
        tapText(activity, R.string.settings_chat_bubbles);
        waitFor(() -> shown(activity, R.id.chat_bubbles_crown));
        assertTrue(shown(activity, R.id.layout_not_pa_account));

        activity.findViewById(R.id.chat_bubbles_crown).performClick();
        // The dialog is found by its message string, and the upgrade choice is its negative
        // button.
        tapDialog(activity, R.string.chatbubbles_need_upgrade, DialogInterface.BUTTON_NEGATIVE);
        idle(1);
        // The panel tree is searched only after idle(1), so the page change started by the button
        // has had time to run.
        assertNotNull(find(activity.getMainPanel(), CreditsPanel.class));
    }
}
