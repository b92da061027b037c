/*
 * Checks the expired-bubble banner in a chat after ann's premium has lapsed between two sign-ins.
 * Premium expiry is set on ann's server account, and the banner's state is read from a device
 * preference whose key ends in ann's main account id and holds an ExpiredBannerStatus ordinal. The
 * banner appears only after a message is sent. Its mask opens the premium page, back returns to
 * the same chat, and close removes it and stores NORMAL_CLOSE so later sends bring no banner.
 */
package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.bubble.ChatBubbleExpiredBanner;
import com.galmelin.instamessage.free.chat.bubble.ExpiredBannerStatus;
import com.galmelin.instamessage.free.credits.CreditsPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ann's premium runs out; signed in again, her first message in a chat brings the
 * expired-bubble banner: a tap opens the premium page, close hides it for good.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpiredBubbleBannerTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
        // Expiry one day ahead (86400000 ms) gives ann premium at her first sign-in.
        server.state.mainOfInstagramUser(igId(server, "ann")).paExpire = System.currentTimeMillis() + 86400000L;
    }

    @Test
    public void bannerAfterPremiumRanOut() throws Exception {
        MainActivity activity = signedIn();
        String ann = igId(server, "ann");
        String bob = igId(server, "bob");
        String status = "ChatBubbleExpiredBannerStatus_" + server.state.mainOfInstagramUser(ann).mid;
        // The -1 default tells an absent entry apart from ordinal 0, so this proves that signing
        // in with premium stored PREMIUM.
        assertEquals(ExpiredBannerStatus.PREMIUM.ordinal(), AccountManager.getDevicePreferences().getInt(status, -1));

        // Moving expiry one minute into the past only takes effect at the next sign-in, which is
        // why ann signs out and back in.
        server.state.mainOfInstagramUser(ann).paExpire = System.currentTimeMillis() - 60000L;
        signOut(activity);
        signIn(activity, "ann");
        // the account service's answer leaves ann without premium, and the banner may come up
        waitFor(() -> shown(activity, R.id.rl_tab_chats)
                && AccountManager.getDevicePreferences().getInt(status, -1) == ExpiredBannerStatus.NORMAL_NOTSHOW.ordinal());

        ChatPage page = openChat(activity, bob);
        ViewGroup container = (ViewGroup) page.getRootView().findViewById(R.id.chat_bubble_expired_banner_container);
        // Opening the chat alone adds no banner: the container stays empty until ann sends.
        assertEquals(0, container.getChildCount());
        send(page, "my bubbles are plain again");
        ChatBubbleExpiredBanner banner = find(page, ChatBubbleExpiredBanner.class);
        // The banner's view is the container's first child, added by the send.
        assertEquals(banner.getRootView(), container.getChildAt(0));
        assertTrue(banner.getRootView().isShown());
        banner.getRootView().findViewById(R.id.chat_bubbleexpiredbanner_mask).performClick();
        idle(1);
        assertNotNull(find(activity.getMainPanel(), CreditsPanel.class));
        activity.onBackPressed();
        idle(1);
        assertNull(find(activity.getMainPanel(), CreditsPanel.class));
        // Going back closes only the credits panel; the same ChatPage instance stays on top with
        // its banner.
        assertEquals(page, find(activity.getMainPanel(), ChatPage.class));

        banner.getRootView().findViewById(R.id.chat_bubbleexpiredbanner_close).performClick();
        idle(1);
        assertEquals(0, container.getChildCount());
        // Closing stores NORMAL_CLOSE under the same key, and the second send below shows that
        // this state keeps the banner away.
        assertEquals(ExpiredBannerStatus.NORMAL_CLOSE.ordinal(), AccountManager.getDevicePreferences().getInt(status, -1));
        send(page, "still plain");
        assertEquals(0, container.getChildCount());
        assertNull(find(page, ChatBubbleExpiredBanner.class));
    }
}
