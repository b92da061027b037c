/*
 * Checks a Like+ that bob sends to ann over HTTP and delivers as a push. The push creates a
 * conversation whose unreadPaidType is 1. Opening the chat presents a LikePlusPanel with the
 * message text, marks the message read and sets unreadPaidType to 0. A tap on the panel closes it,
 * and a tap on the bubble's thumbnail presents a new panel.
 */
package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.like.LikePlusPanel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * bob's Like+ arrives with the paid badge on the conversation; opening the chat plays it
 * (and clears the badge), tapping its bubble plays it again.
 */
@RunWith(RobolectricTestRunner.class)
public class LikePlusPlayTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
    }

    @Test
    public void openingTheChatPlaysTheLikePlus() throws Exception {
        MainActivity activity = signedIn();
        String ann = igId(server, "ann");
        // bob signs in over HTTP as a second client, so his uid and session are his own.
        Peer bob = new Peer(server, "bob");
        bob.send(ann, new JSONObject().put("MsgType", "LikePlus")
                .put("LikePlus", new JSONObject().put("Text", "You are lovely").put("ResName", "bundle/heart")), "@bob sent you a Like+");
        deliverPushes(server, ann, 0);
        // The push is handled on the main looper, so the conversation row may appear only after
        // some idling.
        waitFor(() -> UserDatabase.getInstance().getConversation(bob.uid) != null);
        // A value of 1 is the paid badge the conversation list shows for an unseen Like+.
        assertEquals(1, UserDatabase.getInstance().getConversation(bob.uid).unreadPaidType);

        // The panel is looked up straight after openChat returns, so playing happens while the
        // chat opens, with no tap.
        ChatPage page = openChat(activity, bob.uid);
        LikePlusPanel played = find(activity.getMainPanel(), LikePlusPanel.class);
        assertNotNull(played);
        assertEquals("You are lovely", ((TextView) played.getRootView().findViewById(R.id.textView)).getText().toString());
        ChatMessage like = messages(page).get(messages(page).size() - 1);
        assertEquals("LikePlus", like.getType());
        assertTrue(like.isRead());
        assertEquals(0, UserDatabase.getInstance().getConversation(bob.uid).unreadPaidType);

        played.getRootView().performClick();
        idle(1);
        assertNull(find(activity.getMainPanel(), LikePlusPanel.class));
        // The bubble is found by the message's index, and row() scrolls it into view so its
        // receive layout is laid out.
        row(page, messages(page).indexOf(like)).findViewById(R.id.layout_receive).findViewById(R.id.iv_thumbnail).performClick();
        idle(1);
        assertNotNull(find(activity.getMainPanel(), LikePlusPanel.class));
        // A different instance shows that the tap built a new panel rather than reshowing the
        // closed one.
        assertNotSame(played, find(activity.getMainPanel(), LikePlusPanel.class));
    }
}
