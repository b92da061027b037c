/*
 * Checks voice playback in a chat. Bob sends ann two voice messages and both are pushed to the
 * app. One tap on the first must play it and then play the second without another tap. The results
 * checked are each message's read state and the unread icon in its row.
 */
package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** bob's two voice messages arrive; playing the first plays the next unread one after it. */
@RunWith(RobolectricTestRunner.class)
public class VoicePlayTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
    }

    @Test
    public void playThenAutoPlayNextUnread() throws Exception {
        MainActivity activity = signedIn();
        Peer bob = new Peer(server, "bob");
        String ann = igId(server, "ann");
        bob.sendVoice(ann, 1);
        bob.sendVoice(ann, 1);
        // Hands the pushes queued for ann to the app so that both messages arrive.
        deliverPushes(server, ann, 0);
        ChatPage page = openChat(activity, bob.uid);
        List<ChatMessage> voices = new ArrayList<ChatMessage>();
        // Rebuilds the list on every poll from page.messages, keeping received Audio entries at
        // status 6, until both are there. The list keeps the page's order, so index 0 is the
        // earlier message.
        waitFor(() -> {
            voices.clear();
            for (ChatMessage m : page.messages) {
                if (m.getType().equals("Audio") && m.getStatus() == 6) {
                    voices.add(m);
                }
            }
            return voices.size() == 2;
        });
        View first = row(page, page.messages.indexOf(voices.get(0)));
        // A voice message that has not been played shows its receive-status icon.
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_audio_message_receive_status).getVisibility());

        first.findViewById(R.id.layout_audio_receive).performClick();
        // Nothing taps the second message, so it can become read only by being played after the
        // first one ends.
        waitFor(() -> voices.get(1).isRead()); // the first ended, the second played on its own
        assertTrue(voices.get(0).isRead());
        // Once played, the second row hides that icon.
        assertEquals(View.GONE, row(page, page.messages.indexOf(voices.get(1)))
                .findViewById(R.id.iv_audio_message_receive_status).getVisibility());
    }
}
