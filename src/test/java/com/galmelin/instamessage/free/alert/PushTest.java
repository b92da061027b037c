package com.galmelin.instamessage.free.alert;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static org.junit.Assert.assertEquals;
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
 * A12: a message push (GCM receiver) in the background notifies and its tap opens the chat with the
 * sender, where the pushed message shows; a push for another account is dropped.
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

        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("@bob:hi", n.tickerText.toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        SignInHarness.app.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        MainTabsController tabs = tabs(activity);
        assertEquals(1, tabs.findTabPanel().getSelectedIndex());
        ChatPage chat = (ChatPage) ((PageStack) tabs.findTabPanel().getSelectedPanel()).getTopPage();
        assertEquals(bob.id, chat.chatData.attributes.uid);
        // the pushed text is in the open chat, fetched through the app's own receive
        waitFor(() -> !ChatTestSupport.messages(chat).isEmpty() && "hi".equals(ChatTestSupport.messages(chat).get(ChatTestSupport.messages(chat).size() - 1).getText()));
        TextView text = (TextView) ChatTestSupport.row(chat, ChatTestSupport.messages(chat).size() - 1).findViewById(R.id.tv_text_receive);
        assertTrue(text.isShown());
        assertEquals("hi", text.getText().toString());
    }
}
