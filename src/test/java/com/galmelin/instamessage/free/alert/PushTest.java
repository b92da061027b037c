package com.galmelin.instamessage.free.alert;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.AppUserTest;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.chat.ChatTestSupport;
import com.eltevia.navigation.PageStack;
import com.tormerio.event.EventManager;
import com.tormerio.push2.SessionEndEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.State;

/**
 * a message push (GCM receiver) in the background notifies and its tap opens the chat with the
 * sender, where the pushed message shows, also over another open chat; a push for another account
 * is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppUserTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messagePushNotifiesAndTapOpensTheChat() throws Exception {
        State.IgUser bob = appUser(server, "bob", Double.NaN, 0, null);
        MainActivity activity = signedIn("me");
        // bob writes to me while the app is in the background (its session ended)
        new ChatTestSupport.Peer(server, "bob").sendText(me.id, "hi");
        EventManager.getInstance().dispatch(new SessionEndEvent(System.currentTimeMillis()));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("InstameAction", "message").putExtra("From_Uid", bob.id).putExtra("aps", "{\"alert\":\"@bob:hi\"}");
        NotificationManager nm = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        // a push for another signed-in account (its mid) is dropped
        app.sendBroadcast(new Intent(push).putExtra("mid", "another-mid"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());

        tapPush(activity, push, bob, "hi");

        // with bob's chat open, carl's push is tapped: carl's chat shows over the list, and Back
        // leads to the chats list with its tab bar
        State.IgUser carl = appUser(server, "carl", Double.NaN, 0, null);
        new ChatTestSupport.Peer(server, "carl").sendText(me.id, "yo");
        EventManager.getInstance().dispatch(new SessionEndEvent(System.currentTimeMillis()));
        ChatPage carlChat = tapPush(activity, new Intent(push).putExtra("From_Uid", carl.id).putExtra("aps", "{\"alert\":\"@carl:yo\"}"), carl, "yo");
        PageStack stack = (PageStack) carlChat.getParentPanel();
        assertEquals(2, stack.getSubPanels().size());
        activity.onBackPressed();
        settle();
        assertSame(tabs(activity).getChatsTab(), stack.getTopPage());
        assertTrue(stack.getTopPage().getRootView().isShown());
        assertTrue(activity.findViewById(R.id.rl_tab_chats).isShown());
    }

    /** Posts the push, taps its notification and waits for the sender's text in a shown row. */
    private ChatPage tapPush(MainActivity activity, Intent push, State.IgUser from, String text) throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(nm).getAllNotifications().get(shadowOf(nm).size() - 1);
        assertEquals("@" + from.username + ":" + text, n.tickerText.toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        SignInHarness.app.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        MainTabsController tabs = tabs(activity);
        assertEquals(1, tabs.findTabPanel().getSelectedIndex());
        ChatPage chat = (ChatPage) ((PageStack) tabs.findTabPanel().getSelectedPanel()).getTopPage();
        assertEquals(from.id, chat.chatData.attributes.uid);
        // the pushed text is in the open chat, fetched through the app's own receive
        waitFor(() -> !ChatTestSupport.messages(chat).isEmpty() && text.equals(ChatTestSupport.messages(chat).get(ChatTestSupport.messages(chat).size() - 1).getText()));
        TextView row = (TextView) ChatTestSupport.row(chat, ChatTestSupport.messages(chat).size() - 1).findViewById(R.id.tv_text_receive);
        assertTrue(row.isShown());
        assertEquals(text, row.getText().toString());
        return chat;
    }
}
