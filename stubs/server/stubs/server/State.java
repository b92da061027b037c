// Stand-in for the data the remote services keep (Instagram's accounts, follows, media and likes; the
// account service's main accounts and sessions; the app server's user records; served files), held in
// memory for one server run. Every service of the stub server reads and writes it here; the public
// methods also let a test or a start script put accounts in place before the app signs in.
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class State {

    public static final String IMAGE_BASE = "http://images.ak.instagram.com/";

    // ---- Instagram ----

    public static class IgUser {
        public final String id;
        public String username;
        public String password;
        public String fullName = "";
        public String bio = "";
        public String website = "";
        public String profilePicture;
        public boolean isPrivate;
        /** ids this user follows */
        public final Set<String> follows = new LinkedHashSet<String>();
        /** ids that asked to follow this (private) user and wait for approval */
        public final Set<String> requestedBy = new LinkedHashSet<String>();

        IgUser(String id) {
            this.id = id;
        }
    }

    public static class Media {
        public final String id;
        public final String ownerId;
        public final long createdTime; // seconds
        public String caption;
        public String imageUrl;
        public String videoUrl; // null for a photo
        public final Set<String> likers = new LinkedHashSet<String>();

        Media(String id, String ownerId, long createdTime) {
            this.id = id;
            this.ownerId = ownerId;
            this.createdTime = createdTime;
        }
    }

    /** An OAuth code handed out by the sign-in page, good for one exchange. */
    public static class AuthCode {
        public final String userId;
        public final String clientId;
        public final String redirectUri;

        AuthCode(String userId, String clientId, String redirectUri) {
            this.userId = userId;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
        }
    }

    final Map<String, IgUser> igUsers = new LinkedHashMap<String, IgUser>();
    final Map<String, String> tokens = new HashMap<String, String>();      // access token -> user id
    final Map<String, String> cookies = new HashMap<String, String>();     // private API session id -> user id
    final Map<String, AuthCode> codes = new HashMap<String, AuthCode>();
    final List<Media> media = new ArrayList<Media>();                      // oldest first
    final Map<String, byte[]> files = new HashMap<String, byte[]>();       // URL -> bytes

    // ---- account service ----

    public static class MainAccount {
        public final String mid;
        public String sesnId;
        public long updtTm;
        public String pshNtfctnSet = "";
        /** null while usable, else the session_info the service answers: AccountFreeze, AccountDeactive */
        public String status;
        /** the session was ended by logout */
        public boolean loggedOut;
        /** sub accounts: acnt_typ -> {sid, acnt_typ, usr_nm, fl_nm} */
        public final Map<String, JSONObject> subs = new LinkedHashMap<String, JSONObject>();
        public JSONObject deviceInfo = new JSONObject();
        public JSONObject accountInfo = new JSONObject();
        public int credits;
        public long paExpire; // ms, 0 = none

        MainAccount(String mid) {
            this.mid = mid;
        }
    }

    final Map<String, MainAccount> mains = new LinkedHashMap<String, MainAccount>();
    final Map<String, String> midBySub = new HashMap<String, String>(); // "acnt_typ:sid" -> mid

    // ---- app server ----

    /** App-server records by uid (the Instagram id): the attributes the app stored, as stored. */
    final Map<String, JSONObject> appUsers = new LinkedHashMap<String, JSONObject>();

    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1000001;
    private long nextMediaId = 5000001;
    private long nextMid = 700001;

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- Instagram accounts, tokens, follows, media ----

    /** Adds an Instagram account (with a plain generated profile picture) and returns it. */
    public synchronized IgUser addInstagramUser(String username, String password, String fullName) {
        IgUser u = new IgUser(String.valueOf(nextUserId++));
        u.username = username;
        u.password = password;
        u.fullName = fullName == null ? "" : fullName;
        u.profilePicture = IMAGE_BASE + "profiles/profile_" + u.id + ".jpg";
        files.put(u.profilePicture, placeholderImage(150, colorFor(u.id)));
        igUsers.put(u.id, u);
        return u;
    }

    public synchronized IgUser igUser(String id) {
        return igUsers.get(id);
    }

    public synchronized IgUser igUserByName(String username) {
        for (IgUser u : igUsers.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    public synchronized List<IgUser> igUsers() {
        return new ArrayList<IgUser>(igUsers.values());
    }

    /** A new access token for the user. */
    public synchronized String issueToken(String userId) {
        String token = userId + "." + randomHex(16);
        tokens.put(token, userId);
        return token;
    }

    /** The user id a live token belongs to, or null. */
    public synchronized String tokenUser(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Makes a token invalid (as when the user revokes the app on Instagram). */
    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    /** Revokes every token of the user. */
    public synchronized void revokeTokens(String userId) {
        tokens.values().removeAll(Collections.singleton(userId));
    }

    synchronized String issueCode(String userId, String clientId, String redirectUri) {
        String code = randomHex(16);
        codes.put(code, new AuthCode(userId, clientId, redirectUri));
        return code;
    }

    /** Takes a code out (codes are single use); null when unknown or already used. */
    synchronized AuthCode takeCode(String code) {
        return code == null ? null : codes.remove(code);
    }

    synchronized String issueCookie(String userId) {
        String session = randomHex(16);
        cookies.put(session, userId);
        return session;
    }

    synchronized String cookieUser(String session) {
        return session == null ? null : cookies.get(session);
    }

    /** follower starts following target; a private target gets a request instead. Returns the outgoing status. */
    public synchronized String follow(String followerId, String targetId) {
        IgUser target = igUsers.get(targetId);
        IgUser follower = igUsers.get(followerId);
        if (target.isPrivate && !follower.follows.contains(targetId)) {
            target.requestedBy.add(followerId);
            return "requested";
        }
        follower.follows.add(targetId);
        return "follows";
    }

    public synchronized void unfollow(String followerId, String targetId) {
        igUsers.get(followerId).follows.remove(targetId);
        igUsers.get(targetId).requestedBy.remove(followerId);
    }

    /** "follows", "requested" or "none": how from stands towards to. */
    public synchronized String outgoingStatus(String fromId, String toId) {
        if (igUsers.get(fromId).follows.contains(toId)) {
            return "follows";
        }
        return igUsers.get(toId).requestedBy.contains(fromId) ? "requested" : "none";
    }

    /** The users following the given one, in the order they started. */
    public synchronized List<IgUser> followers(String userId) {
        List<IgUser> list = new ArrayList<IgUser>();
        for (IgUser u : igUsers.values()) {
            if (u.follows.contains(userId)) {
                list.add(u);
            }
        }
        return list;
    }

    public synchronized List<IgUser> following(String userId) {
        List<IgUser> list = new ArrayList<IgUser>();
        for (String id : igUsers.get(userId).follows) {
            list.add(igUsers.get(id));
        }
        return list;
    }

    /** Posts a photo (a plain generated image) for the user and returns it. */
    public synchronized Media addMedia(String ownerId, String caption) {
        long now = System.currentTimeMillis() / 1000;
        if (!media.isEmpty()) {
            now = Math.max(now, media.get(media.size() - 1).createdTime + 1);
        }
        Media m = new Media(String.valueOf(nextMediaId++) + "_" + ownerId, ownerId, now);
        m.caption = caption;
        m.imageUrl = IMAGE_BASE + "media/" + m.id + ".jpg";
        files.put(m.imageUrl, placeholderImage(306, colorFor(m.id)));
        media.add(m);
        return m;
    }

    /** Posts a video (its still, and a one-frame clip of the same plain colour) for the user and returns it. */
    public synchronized Media addVideo(String ownerId, String caption) {
        Media m = addMedia(ownerId, caption);
        m.videoUrl = IMAGE_BASE + "media/" + m.id + ".avi";
        files.put(m.videoUrl, placeholderVideo(files.get(m.imageUrl), 306));
        return m;
    }

    public synchronized Media media(String id) {
        for (Media m : media) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** The user's media, newest first. */
    public synchronized List<Media> mediaOf(String ownerId) {
        List<Media> list = new ArrayList<Media>();
        for (int i = media.size() - 1; i >= 0; i--) {
            if (media.get(i).ownerId.equals(ownerId)) {
                list.add(media.get(i));
            }
        }
        return list;
    }

    public synchronized byte[] file(String url) {
        return files.get(url);
    }

    public synchronized void putFile(String url, byte[] data) {
        files.put(url, data);
    }

    // ---- account service ----

    synchronized MainAccount mainBySub(String type, String sid) {
        String mid = midBySub.get(type + ":" + sid);
        return mid == null ? null : mains.get(mid);
    }

    public synchronized MainAccount main(String mid) {
        return mid == null ? null : mains.get(mid);
    }

    synchronized MainAccount newMain() {
        MainAccount m = new MainAccount(String.valueOf(nextMid++));
        mains.put(m.mid, m);
        return m;
    }

    synchronized void bindSub(MainAccount m, JSONObject sub) throws JSONException {
        String key = sub.getString("acnt_typ") + ":" + sub.getString("sid");
        String old = midBySub.get(key);
        if (old != null && mains.containsKey(old)) {
            mains.get(old).subs.remove(sub.getString("acnt_typ"));
        }
        m.subs.put(sub.getString("acnt_typ"), sub);
        midBySub.put(key, m.mid);
    }

    synchronized void unbindSub(MainAccount m, String type) throws JSONException {
        JSONObject sub = m.subs.remove(type);
        if (sub != null) {
            midBySub.remove(type + ":" + sub.getString("sid"));
        }
    }

    /** Freezes (AccountFreeze) or deactivates (AccountDeactive) a main account; null makes it usable again. */
    public synchronized void setAccountStatus(String mid, String status) {
        mains.get(mid).status = status;
    }

    /** The main account an Instagram user is bound to, or null. */
    public synchronized MainAccount mainOfInstagramUser(String igId) {
        return mainBySub("instagram", igId);
    }

    // ---- app server users ----

    /** The app-server record of uid, created empty on first use. */
    public synchronized JSONObject appUser(String uid) {
        JSONObject u = appUsers.get(uid);
        if (u == null) {
            u = new JSONObject();
            appUsers.put(uid, u);
        }
        return u;
    }

    public synchronized boolean hasAppUser(String uid) {
        return appUsers.containsKey(uid);
    }

    public synchronized List<String> appUserIds() {
        return new ArrayList<String>(appUsers.keySet());
    }

    /** Messages waiting for uid to fetch (message/receive), oldest first; filled by the message endpoints. */
    final Map<String, List<JSONObject>> inboxes = new HashMap<String, List<JSONObject>>();

    /** Latest sync id of each relation box of uid (like_passive_sync_id, …); advanced by the relation endpoints. */
    final Map<String, Map<String, Object>> rboxSyncIds = new HashMap<String, Map<String, Object>>();

    /** The app server's other records: message ids, blocks, relation boxes, invites, pushes, check-ins, purchase checks. */
    public final AppData appData = new AppData();

    public synchronized List<JSONObject> inbox(String uid) {
        List<JSONObject> list = inboxes.get(uid);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            inboxes.put(uid, list);
        }
        return list;
    }

    public synchronized Map<String, Object> rboxSyncIds(String uid) {
        Map<String, Object> map = rboxSyncIds.get(uid);
        if (map == null) {
            map = new LinkedHashMap<String, Object>();
            rboxSyncIds.put(uid, map);
        }
        return map;
    }

    // ---- demo data for a run on its own ----

    /**
     * Three Instagram accounts (demo / demo-pass, alice / alice-pass, bob / bob-pass; bob private) that
     * follow each other a little and have a few photos.
     */
    public synchronized void seedDemo() {
        IgUser demo = addInstagramUser("demo", "demo-pass", "Demo User");
        IgUser alice = addInstagramUser("alice", "alice-pass", "Alice Example");
        IgUser bob = addInstagramUser("bob", "bob-pass", "Bob Example");
        bob.isPrivate = true;
        alice.bio = "Photos of things";
        follow(demo.id, alice.id);
        follow(alice.id, demo.id);
        follow(bob.id, alice.id);
        for (int i = 1; i <= 3; i++) {
            addMedia(alice.id, "alice photo " + i);
        }
        addMedia(demo.id, "demo photo");
        addMedia(bob.id, "bob photo");
    }

    // ---- placeholder art ----

    private static Color colorFor(String seed) {
        int h = seed.hashCode();
        return new Color(80 + (h & 0x7f), 80 + ((h >> 8) & 0x7f), 80 + ((h >> 16) & 0x7f));
    }

    /** A Motion-JPEG AVI of one size x size frame, the given JPEG, shown for a second. */
    static byte[] placeholderVideo(byte[] jpeg, int size) {
        int frame = jpeg.length + jpeg.length % 2;
        ByteBuffer b = ByteBuffer.allocate(256 + frame).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(b, "RIFF").putInt(248 + frame);
        fourcc(b, "AVI ");
        fourcc(b, "LIST").putInt(192);
        fourcc(b, "hdrl");
        fourcc(b, "avih").putInt(56).putInt(1000000).putInt(frame).putInt(0).putInt(0x10).putInt(1).putInt(0).putInt(1)
                .putInt(frame).putInt(size).putInt(size).putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST").putInt(116);
        fourcc(b, "strl");
        fourcc(fourcc(b, "strh").putInt(56), "vids");
        fourcc(b, "MJPG").putInt(0).putInt(0).putInt(0).putInt(1).putInt(1).putInt(0).putInt(1).putInt(frame).putInt(-1)
                .putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) size).putShort((short) size);
        fourcc(b, "strf").putInt(40).putInt(40).putInt(size).putInt(size).putShort((short) 1).putShort((short) 24);
        fourcc(b, "MJPG").putInt(size * size * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST").putInt(4 + 8 + frame);
        fourcc(b, "movi");
        fourcc(b, "00dc").putInt(jpeg.length).put(jpeg).position(b.position() + frame - jpeg.length);
        fourcc(b, "idx1").putInt(16);
        fourcc(b, "00dc").putInt(0x10).putInt(4).putInt(jpeg.length);
        return b.array();
    }

    private static ByteBuffer fourcc(ByteBuffer b, String code) {
        return b.put(code.getBytes(StandardCharsets.US_ASCII));
    }

    /** A square of one solid colour as JPEG bytes. */
    static byte[] placeholderImage(int size, Color color) {
        try {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, size, size);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
