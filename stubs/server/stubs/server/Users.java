// Part of the stand-in for the app server: how it shows one of its users to the app (the user object
// UserProfile.parseFromJson reads, the attrs of a relation item) from the stored user record, with the
// Instagram account's name, picture, counts and privacy where the record has none; and the mapping
// between Instagram ids (uid) and account-service main ids (mid).
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

final class Users {

    /** Kept on top of a user object rather than among its attributes. */
    private static final String[] TOP = {"lastActiveTime", "lastMsgSendTime", "lat", "lng", "time"};
    private static final String[] NOT_ATTRIBUTES = {"lastActiveTime", "lastMsgSendTime", "lat", "lng", "time", "loc", "mid"};

    private Users() {
    }

    /** The Instagram id bound to a main account, or null. */
    static String uidOfMid(State state, String mid) {
        State.MainAccount main = state.main(mid);
        JSONObject ig = main == null ? null : main.subs.get("instagram");
        return ig == null ? null : ig.optString("sid", null);
    }

    /** The main account id an Instagram user is bound to, or null (not a user of the app). */
    static String midOfUid(State state, String uid) {
        State.MainAccount main = uid == null ? null : state.mainOfInstagramUser(uid);
        return main == null ? null : main.mid;
    }

    /** The uid a request names by to_mid or to_uid (mid first), or null when neither is known. */
    static String target(State state, JSONObject request) {
        String mid = request.optString("to_mid", "");
        if (!mid.isEmpty()) {
            String uid = uidOfMid(state, mid);
            if (uid != null) {
                return uid;
            }
        }
        String uid = request.optString("to_uid", "");
        return !uid.isEmpty() && (state.igUser(uid) != null || state.hasAppUser(uid)) ? uid : null;
    }

    /** 0 for a private Instagram account, else 1 (what explore filters on). */
    static int privacy(State state, String uid) {
        State.IgUser ig = state.igUser(uid);
        return ig != null && ig.isPrivate ? 0 : 1;
    }

    static String username(State state, String uid) {
        JSONObject stored = state.hasAppUser(uid) ? state.appUser(uid) : null;
        if (stored != null && stored.optString("username", "").length() > 0) {
            return stored.optString("username");
        }
        State.IgUser ig = state.igUser(uid);
        return ig == null ? "" : ig.username;
    }

    /** Every stored attribute of uid, with username, f_name, profile_picture and counts from Instagram when missing. */
    static JSONObject attributes(State state, String uid) throws JSONException {
        JSONObject stored = state.hasAppUser(uid) ? state.appUser(uid) : new JSONObject();
        JSONObject a = new JSONObject();
        for (Iterator<String> it = stored.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!contains(NOT_ATTRIBUTES, k)) {
                a.put(k, stored.get(k));
            }
        }
        State.IgUser ig = state.igUser(uid);
        if (ig != null) {
            putIfMissing(a, "username", ig.username);
            putIfMissing(a, "f_name", ig.fullName);
            putIfMissing(a, "profile_picture", ig.profilePicture);
            putIfMissing(a, "follows", ig.follows.size());
            putIfMissing(a, "followed_by", state.followers(uid).size());
        }
        a.put("privacy", privacy(state, uid));
        return a;
    }

    /** The named attributes only (relation items' attrs). */
    static JSONObject attributes(State state, String uid, JSONArray names) throws JSONException {
        JSONObject all = attributes(state, uid);
        if (names == null) {
            return all;
        }
        JSONObject a = new JSONObject();
        for (int i = 0; i < names.length(); i++) {
            String k = names.optString(i);
            if (all.has(k)) {
                a.put(k, all.get(k));
            }
        }
        return a;
    }

    /** A user object for lists (explore): uid, times and location on top, mainAccount, privacy and attributes. */
    static JSONObject userObject(State state, String uid) throws JSONException {
        JSONObject stored = state.hasAppUser(uid) ? state.appUser(uid) : new JSONObject();
        JSONObject o = new JSONObject();
        o.put("uid", uid);
        for (String k : TOP) {
            if (stored.has(k)) {
                o.put(k, stored.get(k));
            }
        }
        String mid = midOfUid(state, uid);
        if (mid != null) {
            o.put("mainAccount", new JSONObject().put("mid", mid));
        }
        o.put("privacy", privacy(state, uid));
        o.put("attributes", attributes(state, uid));
        return o;
    }

    /** A stored long (ms) of the record, 0 when absent. */
    static long storedTime(State state, String uid, String key) {
        if (!state.hasAppUser(uid)) {
            return 0;
        }
        try {
            return Long.parseLong(state.appUser(uid).optString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether either user has blocked the other. */
    static boolean blockedEitherWay(State state, String a, String b) {
        return state.appData.isBlocked(a, b) || state.appData.isBlocked(b, a);
    }

    private static void putIfMissing(JSONObject o, String k, Object v) throws JSONException {
        if (!o.has(k) && v != null) {
            o.put(k, v);
        }
    }

    private static boolean contains(String[] a, String s) {
        for (String x : a) {
            if (x.equals(s)) {
                return true;
            }
        }
        return false;
    }
}
