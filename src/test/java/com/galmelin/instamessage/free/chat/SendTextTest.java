/*
 * Sends a text with an emoji tag from ann to bob through the chat page. While bob has ann blocked
 * on the stub server the send is refused, the message reaches status 8 and its row shows the
 * failure indicator. After unblocking, a tap on that indicator resends the same message, which
 * reaches status 9. bob's inbox then holds exactly one copy with the original text, and the shown
 * text renders the tag as one image.
 */
package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.List;

/** send a text with an emoji tag (message/send); a send the server refuses shows failed, a tap resends it. */
@RunWith(RobolectricTestRunner.class)
public class SendTextTest extends SignInHarness {
    /**
     * Set in start() because every sign-in and id lookup needs the server seeded first.
     */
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
    public void sendTextWithEmojiAndResendAfterFailure() throws Exception {
        ChatPage page = openChat(activity, bob);
        // Blocking has to happen before the send so the first attempt fails.
        server.state.appData.setBlocked(bob, ann, true); // the server refuses the send (1003)
        send(page, "hi bob [smile]");
        // The new message is the last row; the same object is watched through failure and resend.
        ChatMessage sent = page.messages.get(page.messages.size() - 1);
        waitFor(() -> sent.getStatus() == 8);
        View failed = row(page, page.messages.indexOf(sent)).findViewById(R.id.layout_text_message_sendout_status);
        assertEquals(View.VISIBLE, failed.getVisibility());
        // The refused attempt left nothing in bob's inbox.
        assertTrue(server.state.inbox(bob).isEmpty());

        server.state.appData.setBlocked(bob, ann, false);
        failed.performClick();
        waitFor(() -> sent.getStatus() == 9);
        List<JSONObject> inbox = server.state.inbox(bob);
        // Exactly one entry shows that the resend delivered the message once.
        assertEquals(1, inbox.size());
        JSONObject msg = new JSONObject(URLDecoder.decode(inbox.get(0).getString("msg"), "UTF-8"));
        // The text is encoded twice: the msg field as a whole and the text inside it.
        assertEquals("hi bob [smile]", URLDecoder.decode(msg.getString("text"), "UTF-8"));
        CharSequence shown = ((TextView) row(page, page.messages.indexOf(sent)).findViewById(R.id.tv_text_sendout)).getText();
        // One ImageSpan means [smile] is drawn as a picture, while the stored text keeps the tag.
        assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
    }

}
