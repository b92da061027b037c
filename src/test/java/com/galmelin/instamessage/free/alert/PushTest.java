package com.galmelin.instamessage.free.alert;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.galmelin.instamessage.free.AppUserTest;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.eltevia.navigation.PageStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.State;

/**
 * A12: a message push (GCM receiver) notifies and its tap opens the chat with the sender; a push
 * for another account is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppUserTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messagePushNotifiesAndTapOpensTheChat() throws Exception {
        State.IgUser bob = appUser(server, "bob", Double.NaN, 0, null);
        MainActivity activity = signedIn("me");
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
    }
}
