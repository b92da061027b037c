package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.data.cache.UserDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the chat screen shows the stored history with time and system tip rows; its title and the peer from the database or Instagram users/{id}. One test per class: the app's singletons live as long as the JVM. */
@RunWith(RobolectricTestRunner.class)
public class ChatPageTest extends SignInHarness {
    MainActivity activity;
    String ann;
    String bob;

    @Before
    public void start() throws Exception {
        seed(server);
        activity = signedIn();
        ann = igId(server, "ann");
        bob = igId(server, "bob");
    }

    @Test
    public void historyTipsAndTitle() throws Exception {
        new Peer(server, "bob").sendText(ann, "hi ann");
        deliverPushes(server, ann, 0);
        ChatPage page = openFromChatsList(activity);
        assertEquals("bob", title(page));
        waitFor(() -> page.messages.size() == 3);
        assertEquals("SystemTip", page.messages.get(0).getType());
        assertEquals("Time", page.messages.get(1).getType());
        assertEquals("hi ann", ((TextView) row(page, 2).findViewById(R.id.tv_text_receive)).getText().toString());
        // the stored user had no picture: the page fetched users/{id} from Instagram and kept it
        waitFor(() -> server.state.igUser(bob).profilePicture.equals(chatUser(bob).attributes.profilePicture));
    }
}
