/*
 * Covers the mini chat opened from the friends tab. Ann follows bob, taps his chat button, sees
 * his one Instagram photo, picks it and sends a text. The send is checked twice. On the stub
 * server, bob fetches his messages. In ann's local database, the last message must be there and a
 * conversation with bob must exist. The photo's media id is the link that has to appear in both
 * places.
 */
package com.galmelin.instamessage.free.chat.minichat;

import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.SignedInScenario;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.photoview.InstagramMedia;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;

import stubs.server.State;

/** the friends list's chat button opens the mini chat with bob's photos; a text tied to one goes to bob. */
@RunWith(RobolectricTestRunner.class)
public class MiniChatTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
        // The follow puts bob in ann's friends list, which holds the chat button tapped later.
        server.state.follow(igId(server, "ann"), igId(server, "bob"));
    }

    @After
    public void stop() throws Exception {
        SignedInScenario.settle();
    }

    @Test
    public void textTiedToPhotoReachesBob() throws Exception {
        MainActivity activity = signedIn();
        Peer bob = new Peer(server, "bob");
        // The returned Media's id is what both the photo list and the sent message must carry.
        State.Media beach = server.state.addMedia(bob.uid, "beach");
        SignedInScenario.tap(activity, R.id.rl_tab_friends);
        waitFor(() -> shown(activity, R.id.buddyitem_chat));
        SignedInScenario.click(activity.findViewById(R.id.buddyitem_chat));

        MiniChatView mini = find(activity.getMainPanel(), MiniChatView.class);
        // There is one child because bob has exactly one media item.
        waitFor(() -> mini.photoListView.getChildCount() == 1); // bob's photo from Instagram media/recent
        assertEquals(beach.id, ((InstagramMedia) mini.photoList.get(0)).id);
        // Selecting the photo ties the text typed next to it.
        mini.photoListView.performItemClick(mini.photoListView.getChildAt(0), 0, 0);
        mini.inputEditText.setText("nice shot");
        SignedInScenario.click(mini.getRootView().findViewById(R.id.sendButton));

        // The mini chat leaves the panel after sending, so its absence marks the send as done.
        waitFor(() -> find(activity.getMainPanel(), MiniChatView.class) == null);
        // Bob's own call asks for up to 200 messages and reads what the server holds for him.
        JSONArray got = bob.call("message/receive", new JSONObject().put("count", 200)).getJSONArray("messages");
        assertEquals(1, got.length());
        JSONObject msg = new JSONObject(URLDecoder.decode(got.getJSONObject(0).getString("msg"), "UTF-8"));
        // The msg JSON is URL-encoded and its text field is encoded again inside it, hence two
        // decodes.
        assertEquals("nice shot", URLDecoder.decode(msg.getString("text"), "UTF-8"));
        // The server copy carries the photo under Text.MediaID, while the local copy keeps it
        // under MiniChat.
        assertEquals(beach.id, msg.getJSONObject("Text").getString("MediaID"));
        ChatMessage last = UserDatabase.getInstance().getLastMessage(bob.uid);
        assertEquals("nice shot", last.getText());
        assertEquals(beach.id, ((JSONObject) last.getJsonValue("MiniChat")).getString("MediaID"));
        assertNotNull(UserDatabase.getInstance().getConversation(bob.uid));
    }
}
