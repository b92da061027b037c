/*
 * Drives a signed-in premium chat from start to finish. It opens bob's chat and the emoticon
 * keyboard, downloads the sticker pack from the sticker page, sends that pack's first sticker, and
 * reads the message that reached bob's inbox on the stub server. The before-hook is the only setup
 * here that marks ann as paid.
 */
package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.chat.ChatTestSupport.*;
import static com.galmelin.instamessage.free.chat.EmoticonKeyboardTest.keys;
import static com.galmelin.instamessage.free.chat.EmoticonKeyboardTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.keyboard.CategoryPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLDecoder;

/** a premium user downloads the sticker pack from the sticker page's cell and sends a sticker (message/send). */
@RunWith(RobolectricTestRunner.class)
public class StickerSendTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        seed(server);
        // paid here only: the account service reports ann's premium subscription as running
        server.state.mainOfInstagramUser(igId(server, "ann")).paExpire = System.currentTimeMillis() + 86400000L;
    }

    @Test
    public void downloadPackAndSendSticker() throws Exception {
        MainActivity activity = signedIn();
        String bob = igId(server, "bob");
        ChatPage page = openChat(activity, bob);
        page.getRootView().findViewById(R.id.tv_emoticonbutton).performClick();
        tab(page, 2);
        CategoryPage stickers = (CategoryPage) page.emoticonKeyboard.getPagesByType(EmoticonType.STICKER).get(0);
        // The sticker page starts empty because no pack is installed before the download.
        assertEquals(0, stickers.getEmoticonCount());
        page.getRootView().findViewById(R.id.button_layout).performClick();
        // The download runs after the click returns; the page fills once the pack has arrived.
        waitFor(() -> stickers.getEmoticonCount() > 0);
        // The pack's zip is kept under the app's files dir, in emoticons/Sticker/v1.
        assertTrue(new File(activity.getFilesDir(), "emoticons/Sticker/v1/oscar_onion.zip").exists());

        tab(page, 2);
        keys(page, EmoticonType.STICKER).get(0).performClick();
        // The newest entry of page.messages is the sticker just queued.
        ChatMessage sent = page.messages.get(page.messages.size() - 1);
        assertEquals("Emoticon", sent.getType());
        // Status 9 is what a row holds after the server accepted the send, as
        // ChatMessageSenderTest checks with a 200 reply.
        waitFor(() -> sent.getStatus() == 9);
        // The msg field of bob's first inbox entry is URL-encoded JSON, so it is decoded as UTF-8
        // before it is parsed.
        JSONObject msg = new JSONObject(URLDecoder.decode(server.state.inbox(bob).get(0).getString("msg"), "UTF-8"));
        assertEquals("Emoticon", msg.getString("MsgType"));
        // The sent sticker's name begins with the pack's name, which ties it to the pack just
        // downloaded.
        assertTrue(msg.getJSONArray("Emoticon").getJSONObject(0).getString("EmoticonName").startsWith("oscar_onion"));
    }
}
