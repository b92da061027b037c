/*
 * Seeds the stub server and gives ann a premium expiry one day ahead. Signed in, the test opens
 * Settings and the chat bubbles screen, taps the sea theme and checks the device preference stored
 * under the account's mid. It then sends bob a message and decodes it from his server inbox to
 * confirm the same theme id went out with it.
 */
package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;

/**
 * a premium user picks the sea bubbles in Settings; the choice is kept for the account
 * and the next message goes out with it (message/send "Bubble").
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleThemePickerTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
        // the account service reports ann's premium subscription as running
        server.state.mainOfInstagramUser(igId(server, "ann")).paExpire = System.currentTimeMillis() + 86400000L;
    }

    @Test
    public void premiumPicksSeaBubbles() throws Exception {
        MainActivity activity = signedIn();
        String ann = igId(server, "ann");
        String bob = igId(server, "bob");
        activity.findViewById(R.id.rl_tab_settings).performClick();
        waitFor(() -> shown(activity, R.id.lv_settings_list));
        tapText(activity, R.string.settings_chat_bubbles);
        waitFor(() -> shown(activity, R.id.chat_bubbles_sea));
        // The not-premium banner must be hidden, which shows the expiry set in start was read as a
        // running subscription.
        assertFalse(shown(activity, R.id.layout_not_pa_account));

        activity.findViewById(R.id.chat_bubbles_sea).performClick();
        // The key ends with the account's mid as held by the server, so the theme is stored per
        // account.
        assertEquals("b/vip_sea", AccountManager.getDevicePreferences()
                .getString("PREFS_CHAT_BUBBLE_THEME_" + server.state.mainOfInstagramUser(ann).mid, null));

        ChatPage page = openChat(activity, bob);
        send(page, "sea bubbles");
        // The count of exactly one means the sent message is the first entry read below.
        waitFor(() -> server.state.inbox(bob).size() == 1);
        // The stored msg field is URL-encoded JSON, so it is decoded as UTF-8 before parsing.
        JSONObject msg = new JSONObject(URLDecoder.decode(server.state.inbox(bob).get(0).getString("msg"), "UTF-8"));
        assertEquals("b/vip_sea", msg.getString("Bubble"));
    }
}
