/*
 * Exercises ChatMessageSender against a local fake API server whose reply code each test sets. The
 * send helper saves an outgoing message as pending, sends it, and waits for its stored status to
 * change. It then checks the fields every message/send request shares. Each test goes on to check
 * what its kind of message adds. The last test calls buildPushPayload directly, with no server
 * round trip.
 */
package com.galmelin.instamessage.free.chat.receive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.AppTestSupport;
import com.galmelin.instamessage.free.data.cache.UserDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sending a chat message: the msg and push JSON sent to message/send for each kind of message,
 * and the status the message row ends with (sending 1/7, then sent 9 or failed 8).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageSenderTest {

    /**
     * The uid on the other side of every conversation in these tests; messages are loaded back by
     * it.
     */
    private static final String PEER = "555";
    /**
     * A new server for each test; the tests set its statusCode and read its recorded calls.
     */
    private AppTestSupport.ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Signing in first gives the sender the account whose id, username and picture the request
        // must carry.
        AppTestSupport.signIn();
        server = new AppTestSupport.ApiServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one entry of a message's file list. size is an Object because audio gives a byte
     * count and images give a Width/Height map.
     */
    private static Map<String, Object> file(String remote, String local, Object size) {
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("RemoteURL", remote);
        f.put("LocalPath", local);
        f.put("FileSize", size);
        return f;
    }

    private static Map<String, Object> size(int width, int height) {
        Map<String, Object> s = new HashMap<String, Object>();
        s.put("Width", width);
        s.put("Height", height);
        return s;
    }

    /** Saves the message as the chat screen does (status 1 for files, 7 for text), sends it and waits for the stored outcome. */
    private JSONObject send(String type, String text, ArrayList files, int sendingStatus) throws Exception {
        ChatMessage message = new ChatMessage(PEER, text, true, true, type, files);
        message.setStatus(sendingStatus);
        message.save();
        // The saved message at its sending status is the only pending one. In the stranger test,
        // the earlier incoming message does not count.
        Cursor pending = ChatMessage.queryPendingMessages();
        assertEquals(1, pending.getCount());
        pending.close();

        // The send runs in the background. The wait ends when the stored row's status leaves the
        // sending value, whatever the outcome.
        ChatMessageSender.sendMessage(message);
        final long id = message.getMessageId();
        AppTestSupport.waitFor(() -> stored(id).getStatus() != sendingStatus);
        // A send makes exactly one request within the wait.
        assertEquals(1, server.calls.size());
        AppTestSupport.Call call = server.calls.get(0);
        assertEquals("/app/v1/message/send", call.path);
        assertEquals(PEER, call.json.getString("touid"));
        assertEquals(AppTestSupport.IG_ID, call.json.getString("fromuid"));
        assertEquals(AppTestSupport.USERNAME, call.json.getString("from_name"));
        JSONObject msg = call.json.getJSONObject("msg");
        // These fields are carried by every kind of message: the default bubble and ann's username
        // and profile picture.
        assertEquals("b/default", msg.getString("Bubble"));
        assertEquals(AppTestSupport.USERNAME, msg.getJSONObject("UserInfo").getString("username"));
        assertEquals(AppTestSupport.PICTURE, msg.getJSONObject("UserInfo").getString("profile"));
        // The push part names ann as sender and asks for the default sound.
        JSONObject push = call.json.getJSONObject("push");
        assertEquals("message", push.getString("InstameAction"));
        assertEquals(AppTestSupport.IG_ID, push.getString("From_Uid"));
        assertEquals("default", push.getJSONObject("aps").getString("sound"));
        return call.json;
    }

    /**
     * Finds a message by id rather than by position in the conversation with PEER, and fails the
     * test if it is missing.
     */
    private static ChatMessage stored(long id) {
        for (Object o : ChatMessage.loadMessages(PEER)) {
            if (((ChatMessage) o).getMessageId() == id) {
                return (ChatMessage) o;
            }
        }
        throw new AssertionError("message " + id + " not stored");
    }

    /**
     * The alert is URI-encoded in the request, so it is decoded before comparing.
     */
    private static String alert(JSONObject request) throws Exception {
        return Uri.decode(request.getJSONObject("push").getJSONObject("aps").getString("alert"));
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void textToStrangerWhoWroteFirstIsSentAsType1AndStoredAsSent() throws Exception {
        // An incoming message from PEER, saved first, makes this a reply to a stranger who wrote
        // first. It takes index 0 of the loaded list, and the sent text takes index 1.
        ChatMessage incoming = new ChatMessage(PEER, "hi", false, true, "text", null);
        incoming.save();
        server.statusCode = 200;

        JSONObject request = send("text", "hello & welcome", null, 7);

        // send_type 1 and checkBlock 1 mark this text send; the photo test sends send_type 2.
        assertEquals("1", request.getString("send_type"));
        assertEquals("1", request.getString("checkBlock"));
        JSONObject msg = request.getJSONObject("msg");
        assertEquals("Text", msg.getString("MsgType"));
        // The text travels URI-encoded, while the alert is the plain text after "@username: ".
        assertEquals(Uri.encode("hello & welcome"), msg.getString("text"));
        assertEquals("@" + AppTestSupport.USERNAME + ": hello & welcome", alert(request));
        ChatMessage sent = (ChatMessage) ChatMessage.loadMessages(PEER).get(1);
        // A 200 reply leaves the row at 9 with nothing pending.
        assertEquals(9, sent.getStatus());
        Cursor pending = ChatMessage.queryPendingMessages();
        assertEquals(0, pending.getCount());
        pending.close();
    }

    @Test
    public void photoRefusedByServerCarriesThumbnailThenOriginalAndIsStoredAsFailed() throws Exception {
        ArrayList<Map> files = new ArrayList<Map>();
        // Thumbnail first, original second; the request keeps that order.
        files.add(file("http://s3/t", "/data/files/1_t", size(80, 60)));
        files.add(file("http://s3/o", "/data/files/1_o", size(800, 600)));
        // A 1003 reply stores the message as failed, with status 8.
        server.statusCode = 1003;

        JSONObject request = send("Image", "", files, 1);

        assertEquals("2", request.getString("send_type"));
        JSONObject msg = request.getJSONObject("msg");
        assertEquals("Image", msg.getString("MsgType"));
        JSONArray images = msg.getJSONArray("Image");
        assertEquals(2, images.length());
        assertEquals("http://s3/t", images.getJSONObject(0).getString("RemoteURL"));
        // Only the last path segment is sent: /data/files/1_t becomes 1_t.
        assertEquals("1_t", images.getJSONObject(0).getString("LocalPath"));
        // For images, FileSize holds the Width/Height map: 80x60 for the thumbnail, 800x600 for
        // the original.
        assertEquals(80, images.getJSONObject(0).getJSONObject("FileSize").getInt("Width"));
        assertEquals(600, images.getJSONObject(1).getJSONObject("FileSize").getInt("Height"));
        // Non-text alerts are "@username " followed by the kind's push text, with no colon.
        assertEquals("@" + AppTestSupport.USERNAME + " " + string(R.string.chat_image_push_text), alert(request));
        assertEquals(8, ((ChatMessage) ChatMessage.loadMessages(PEER).get(0)).getStatus());
    }

    @Test
    public void voiceToUserWhoBlockedMeMarksThemBlockedAndLaterSendsStay() throws Exception {
        ArrayList<Map> files = new ArrayList<Map>();
        files.add(file("http://s3/a", "/data/files/2_l", 3));
        server.statusCode = 1004;

        JSONObject request = send("Audio", "", files, 1);

        JSONArray audio = request.getJSONObject("msg").getJSONArray("Audio");
        assertEquals(1, audio.length());
        assertEquals(3, audio.getJSONObject(0).getInt("FileSize"));
        assertEquals("http://s3/a", audio.getJSONObject(0).getString("RemoteURL"));
        assertEquals("2_l", audio.getJSONObject(0).getString("LocalPath"));
        assertEquals("@" + AppTestSupport.USERNAME + " " + string(R.string.chat_audio_push_text), alert(request));
        assertEquals(8, ((ChatMessage) ChatMessage.loadMessages(PEER).get(0)).getStatus());
        // After the 1004 reply, PEER is recorded as blocked locally.
        assertTrue(UserDatabase.getInstance().isUserBlocked(PEER));

        ChatMessage next = new ChatMessage(PEER, "anyone?", true, true, "text", null);
        next.setStatus(7);
        next.save();
        ChatMessageSender.sendMessage(next);
        // Waits so that any request the sender made would be recorded before the count is checked.
        Thread.sleep(300);
        AppTestSupport.waitFor(() -> true);
        assertEquals(1, server.calls.size());
        // The call count stays at one and the follow-up row keeps sending status 7.
        assertEquals(7, stored(next.getMessageId()).getStatus());
    }

    @Test
    public void stickerWhoseRequestFailsIsStoredAsFailed() throws Exception {
        Map<String, Object> sticker = new HashMap<String, Object>();
        sticker.put("EmoticonType", 2);
        sticker.put("EmoticonVersion", "1");
        sticker.put("EmoticonName", "onion_03");
        // A sticker entry carries type, version, name and a size map instead of a file.
        sticker.put("EmoticonSize", size(240, 200));
        ArrayList<Map> files = new ArrayList<Map>();
        files.add(sticker);
        // With a 1001 reply, the row ends at 8 like the other failures.
        server.statusCode = 1001;

        JSONObject request = send("Emoticon", "", files, 1);

        JSONObject msg = request.getJSONObject("msg");
        JSONObject emoticon = msg.getJSONArray("Emoticon").getJSONObject(0);
        assertEquals(2, emoticon.getInt("EmoticonType"));
        assertEquals("onion_03", emoticon.getString("EmoticonName"));
        // The width is halved on the way out: 240 becomes 120.
        assertEquals(120, emoticon.getJSONObject("EmoticonSize").getInt("Width"));
        // A sticker still sends a non-empty text.
        assertFalse(msg.getString("text").isEmpty());
        assertEquals("@" + AppTestSupport.USERNAME + " " + string(R.string.chat_emoticon_push_text), alert(request));
        assertEquals(8, ((ChatMessage) ChatMessage.loadMessages(PEER).get(0)).getStatus());
    }

    @Test
    public void pushAlertOfLongTextIsCutAndMiniChatTextGetsThePhotoPrefix() throws Exception {
        StringBuilder longText = new StringBuilder();
        // Appending 11-character pieces stops at 308 characters, the first length past 300.
        while (longText.length() < 300) {
            longText.append("long words ");
        }
        ChatMessage longMessage = new ChatMessage(PEER, longText.toString(), true, true, "text", null);
        JSONObject push = ChatMessageSender.buildPushPayload(longMessage);
        // The alert keeps only the first 28 characters of the text after "@username: ".
        assertEquals("@" + AppTestSupport.USERNAME + ": " + longText.substring(0, 28),
                Uri.decode(push.getJSONObject("aps").getString("alert")));
        // Invitee_Uid is the sender's own id.
        assertEquals(AppTestSupport.IG_ID, push.getString("Invitee_Uid"));

        ChatMessage miniChat = new ChatMessage(PEER, "nice photo", true, true, "text", null);
        // The MiniChat value ties the text to a photo, which makes the alert start with the photo
        // prefix string.
        miniChat.putJsonValue("MiniChat", new JSONObject().put("MediaID", "m9").put("url", "http://i/9.jpg"));
        push = ChatMessageSender.buildPushPayload(miniChat);
        assertEquals(string(R.string.mini_chat_photo_push_prefix) + "@" + AppTestSupport.USERNAME + ": nice photo",
                Uri.decode(push.getJSONObject("aps").getString("alert")));
    }
}
