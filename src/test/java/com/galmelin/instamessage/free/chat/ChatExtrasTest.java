/*
 * Seeds the stub server, adds a media item for bob, has bob send ann an image and a private note
 * pointing at that media, and delivers ann's pushes. It waits until the user database records
 * media messages from bob before opening the chat. It then checks three effects in order:
 * multimedia turned on with its tip shown and bob authorized, the newest message being the note
 * with its text in the row body, and the profile button opening a ProfilePage.
 */
package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.profile.ProfilePage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.State;

/**
 * a received photo unlocks multimedia with its tip; bob's private note over one of his
 * photos shows as a note bubble; the like bar's profile button opens bob's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExtrasTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
    }

    @Test
    public void multimediaTipPrivateNoteAndProfile() throws Exception {
        MainActivity activity = signedIn();
        String ann = igId(server, "ann");
        Peer bob = new Peer(server, "bob");
        // The note refers to this media through photo.id, so the media has to exist on the server
        // before the note is sent.
        State.Media photo = server.state.addMedia(bob.uid, "beach");
        bob.sendImage(ann, 300, 300);
        bob.send(ann, new JSONObject().put("MsgType", "PrivateNote")
                .put("PrivateNote", new JSONObject().put("Text", "nice photo of mine").put("MediaID", photo.id)), "@bob sent a private note");
        deliverPushes(server, ann, 0);
        // Opening the chat only after the image is stored lets the page find the media message
        // when it loads.
        waitFor(() -> UserDatabase.getInstance().hasMediaMessages(bob.uid));
        ChatPage page = openChat(activity, bob.uid);

        waitFor(() -> page.controlBar.isMultimediaEnabled());
        assertEquals(View.VISIBLE, page.getRootView().findViewById(R.id.tv_allowmultimediatips).getVisibility());
        assertTrue(UserDatabase.getInstance().isAuthorized(bob.uid));

        // The note is expected as the newest message; polling its type, not the list size, waits
        // until it is the last entry.
        waitFor(() -> messages(page).get(messages(page).size() - 1).getType().equals("PrivateNote"));
        ChatMessage note = messages(page).get(messages(page).size() - 1);
        // The note's row is found through its position in the message list, and its text is read
        // from tv_body.
        assertEquals("nice photo of mine", ((TextView) row(page, messages(page).indexOf(note)).findViewById(R.id.tv_body)).getText().toString());

        idle(1);
        // The profile button sits in the chat's like bar and is reached from the page's root view.
        page.getRootView().findViewById(R.id.rl_profile).performClick();
        idle(1);
        assertNotNull(find(activity.getMainPanel(), ProfilePage.class));
    }
}
