/*
 * Checks that a text sent by a peer reaches a chat the signed-in user already has open. Each test
 * seeds the harness's stub server, signs in, opens the chat with bob and has bob send a text. It
 * then delivers the push and waits until the message shows and the server inbox is empty. Finally
 * it checks the message in the page's data, its row view, the stored conversation and the cached
 * user.
 */
package com.galmelin.instamessage.free.chat.receive;

import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.ChatPage;
import com.galmelin.instamessage.free.data.cache.UserDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * with ann's chat with bob open, bob sends a text: the push makes the app fetch it
 * (message/receive), store it and the conversation, show it in the open chat and have the server
 * delete it (message/delete).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
    }

    @Test
    public void openChatShowsNewMessage() throws Exception {
        MainActivity activity = signedIn();
        String ann = igId(server, "ann");
        Peer bob = new Peer(server, "bob");
        ChatPage page = openChat(activity, bob.uid);
        // Taken before the send so the wait below detects the new message, not history already
        // shown.
        int before = messages(page).size();

        bob.sendText(ann, "are you there?");
        deliverPushes(server, ann, 0);
        // Showing the message and emptying the inbox happen separately, so both are awaited before
        // anything is read.
        waitFor(() -> messages(page).size() > before && server.state.inbox(ann).isEmpty());
        // The newest message is the last one in the page's list.
        ChatMessage got = messages(page).get(messages(page).size() - 1);
        assertEquals("are you there?", got.getText());
        // The row at the same index must show the text in the received-text view.
        assertEquals("are you there?", ((TextView) row(page, messages(page).size() - 1).findViewById(R.id.tv_text_receive)).getText().toString());
        assertEquals("are you there?", UserDatabase.getInstance().getConversation(bob.uid).lastMessage.getText());
        assertEquals("bob", chatUser(bob.uid).attributes.username);
        // The message read back from the page carries a positive id.
        assertTrue(got.getMessageId() > 0);
    }
}
