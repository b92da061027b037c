package com.galmelin.instamessage.free.chat;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelHeader;
import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignedInScenario;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;
import com.galmelin.instamessage.free.alert.PushHandler;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.galmelin.instamessage.free.data.cache.UserDatabase;

import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.server.AppData;
import stubs.server.StubServer;

/**
 * Two users of the chat jobs: "ann" uses the app (signed in from the start screen, profile set-up
 * done, main tabs shown), "bob" is a second client of the same server that signs in over HTTP the
 * way the app does (Instagram sign-in form, account service signup) and calls the app API.
 */
public final class ChatTestSupport {

    private ChatTestSupport() {
    }

    /** Makes ann (SignInHarness's user) and bob users of the app who signed up before. */
    public static void seed(StubServer server) throws Exception {
        SignedInScenario.appUser(server, "ann", Double.NaN, Double.NaN, null);
        SignedInScenario.appUser(server, "bob", Double.NaN, Double.NaN, null);
    }

    /** Starts the app and signs ann in from the start screen; returns with the main tabs shown. */
    public static MainActivity signedIn() throws Exception {
        final MainActivity activity = SignedInScenario.signedIn("ann");
        waitFor(() -> shown(activity, R.id.rl_tab_chats));
        return activity;
    }

    public static MainTabsController tabs(MainActivity activity) {
        return activity.getMainTabs();
    }

    /** The first panel of the type in the panel tree (sub panels and presented panels). */
    public static <T> T find(Panel panel, Class<T> type) {
        if (panel == null) {
            return null;
        }
        if (type.isInstance(panel)) {
            return type.cast(panel);
        }
        for (Panel sub : panel.getSubPanels()) {
            T found = find(sub, type);
            if (found != null) {
                return found;
            }
        }
        return find(panel.getPresentedPanel(), type);
    }

    public static View headerIcon(Panel panel) throws Exception {
        return (View) field(PanelHeader.class, "iconView").get(panel.findHolder());
    }

    public static String title(Panel panel) throws Exception {
        return ((TextView) field(PanelHeader.class, "titleView").get(panel.findHolder())).getText().toString();
    }

    public static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Lets the main looper and the clock run for the given seconds. */
    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Hands each push the server queued for uid to the app, as the push service would. */
    public static void deliverPushes(StubServer server, String uid, int already) {
        List<AppData.Push> pushes = server.state.appData.pushesTo(uid);
        for (int i = already; i < pushes.size(); i++) {
            Intent intent = new Intent();
            JSONObject bundle = pushes.get(i).bundle;
            for (Iterator<String> it = bundle.keys(); it.hasNext(); ) {
                String k = it.next();
                intent.putExtra(k, String.valueOf(bundle.opt(k)));
            }
            PushHandler.handlePush(RuntimeEnvironment.getApplication(), intent);
        }
    }

    public static String igId(StubServer server, String username) {
        return server.state.igUserByName(username).id;
    }

    /** Another user of the app, on its own connection to the server. */
    public static final class Peer {
        final StubServer server;
        public final String username;
        public final String uid;
        public final String mid;
        public final String session;

        public Peer(StubServer server, String username) throws Exception {
            this.server = server;
            this.username = username;
            this.uid = igId(server, username);
            String redirect = "http://redirect.instagram.example/";
            HttpURLConnection login = post("https://api.instagram.com/oauth/authorize/", "client_id=peer&redirect_uri="
                    + enc(redirect) + "&response_type=code&action=login&username=" + username + "&password=" + username + "-pass");
            String code = login.getHeaderField("Location").replaceAll(".*code=", "");
            JSONObject content = new JSONObject().put("tp_info", new JSONObject().put("acnt_typ", "instagram")
                    .put("auth_code", code).put("auth_client_id", "peer"));
            JSONObject answer = new JSONObject(read(post("http://203.0.113.10/account/signup",
                    "content=" + enc(content.toString()) + "&signature=peer")));
            JSONObject main = answer.getJSONObject("data").getJSONObject("main_account");
            mid = main.getString("mid");
            session = main.getString("sesn_id");
        }

        /** One app API call as this user; the answer's JSON. */
        public JSONObject call(String endpoint, JSONObject request) throws Exception {
            request.put("uid", uid).put("mid", mid).put("session_id", session).put("social_type", "1").put("platform", "Android");
            URL url = new URL("http://203.0.113.10/app/v1/" + endpoint + "?data=" + enc(server.appApi.encrypt(request)));
            return new JSONObject(read(open(url.toString())));
        }

        /** Sends a text message to uid as the app builds it, with its push. */
        public JSONObject sendText(String to, String text) throws Exception {
            return send(to, new JSONObject().put("MsgType", "Text").put("text", text), "@" + username + ": " + text);
        }

        /** Records `seconds` of quiet in the app's voice format (Speex frames), uploads and sends it. */
        public JSONObject sendVoice(String to, float seconds) throws Exception {
            SpeexEncoder encoder = new SpeexEncoder(FrequencyBand.NARROW_BAND, 8);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int i = 0; i < seconds * 8000 / encoder.getFrameSize(); i++) {
                byte[] frame = encoder.encode(new short[encoder.getFrameSize()]);
                file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(frame.length).array());
                file.write(frame);
            }
            String key = put(to, "_r", file.toByteArray());
            return send(to, new JSONObject().put("MsgType", "Audio").put("Audio", new JSONArray().put(new JSONObject()
                    .put("RemoteURL", key).put("LocalPath", key).put("FileSize", seconds))), "@" + username + " sent a voice message");
        }

        /** Stores data in to's folder of the file store; the object's name. */
        String put(String to, String kind, byte[] data) throws Exception {
            String key = uid + "_" + System.nanoTime() + kind;
            HttpURLConnection put = open("http://203.0.113.10/api/v1/s3/message/" + to + "/" + key);
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            try (OutputStream out = put.getOutputStream()) {
                out.write(data);
            }
            put.getResponseCode();
            return key;
        }

        /** Puts a photo (its thumbnail and original) into to's folder of the file store, then sends it. */
        public JSONObject sendImage(String to, int width, int height) throws Exception {
            JSONArray files = new JSONArray();
            for (String kind : new String[]{"_r_t", "_r_o"}) {
                String key = put(to, kind, jpeg(width, height));
                files.put(new JSONObject().put("RemoteURL", key).put("LocalPath", key)
                        .put("FileSize", new JSONObject().put("Width", width).put("Height", height)));
            }
            return send(to, new JSONObject().put("MsgType", "Image").put("Image", files), "@" + username + " sent a photo");
        }

        public JSONObject send(String to, JSONObject msg, String alert) throws Exception {
            msg.put("Bubble", "b/default").put("UserInfo", new JSONObject().put("username", username).put("profile", ""));
            JSONObject push = new JSONObject().put("aps", new JSONObject().put("alert", alert).put("sound", "default"))
                    .put("InstameAction", "message").put("From_Uid", uid);
            return call("message/send", new JSONObject().put("touid", to).put("from_name", username)
                    .put("msg", msg).put("push", push).put("send_type", "2"));
        }
    }

    /** The rows the chat page lists (messages and tips), in order. */
    public static List<ChatMessage> messages(ChatPage page) {
        return page.messages;
    }

    public static ChatPage openedChat(MainActivity activity) throws Exception {
        waitFor(() -> find(activity.getMainPanel(), ChatPage.class) != null);
        idle(1);
        return find(activity.getMainPanel(), ChatPage.class);
    }

    /** Taps the Chats tab, then the list's first conversation as the list shows it; its chat. */
    public static ChatPage openFromChatsList(MainActivity activity) throws Exception {
        SignedInScenario.tap(activity, R.id.rl_tab_chats);
        ListView conversations = (ListView) activity.findViewById(R.id.lv_chats);
        waitFor(() -> conversations.getAdapter().getCount() == 2);
        idle(1);
        org.junit.Assert.assertTrue(conversations.getChildAt(0).isShown());
        conversations.performItemClick(conversations.getChildAt(0), 0, 0);
        return openedChat(activity);
    }

    /** Sends text and checks that it shows in the chat's last row, as shown. */
    public static void sendAndSee(ChatPage page, String text) {
        send(page, text);
        TextView sent = (TextView) row(page, page.messages.size() - 1).findViewById(R.id.tv_text_sendout);
        org.junit.Assert.assertTrue(sent.isShown());
        org.junit.Assert.assertEquals(text, sent.getText().toString());
    }

    /** Opens the chat with uid the way a profile's chat button does. */
    public static ChatPage openChat(MainActivity activity, String uid) throws Exception {
        UserProfile profile = new UserProfile();
        profile.attributes.uid = uid;
        tabs(activity).openChat(profile, "Profile", null);
        return openedChat(activity);
    }

    public static void send(ChatPage page, String text) {
        ((EditText) page.getRootView().findViewById(R.id.edit_sendmsg)).setText(text);
        page.getRootView().findViewById(R.id.tv_sendbutton).performClick();
        idle(1);
    }

    /** The list row showing messages[index], laid out. */
    public static View row(ChatPage page, int index) {
        page.chatList.setSelection(index);
        idle(1);
        return page.chatList.getChildAt(index - page.chatList.getFirstVisiblePosition());
    }

    public static UserProfile chatUser(String uid) {
        UserProfile p = new UserProfile();
        Cursor c = UserDatabase.getInstance().getUserCursor(uid);
        if (c != null) {
            p.loadFromCursor(c);
            c.close();
        }
        return p;
    }

    /** A plain one-colour JPEG. */
    public static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(70, 130, 180));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public static HttpURLConnection post(String address, String form) throws Exception {
        HttpURLConnection c = open(address);
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c;
    }

    /** The peer's own connection: not kept for reuse, so none of its sockets is handed to the app's requests. */
    static HttpURLConnection open(String address) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setRequestProperty("Connection", "close");
        return c;
    }

    public static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
