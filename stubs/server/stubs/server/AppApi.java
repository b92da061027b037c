// Stand-in for the app's own server (api/ApiEndpoints: user/explore/message/relation.api.example and the
// debug address): each call is GET <endpoint>?data=URL-encoded Base64 of the AES/ECB/PKCS5 encrypted JSON
// request, encrypted with the key the app uses when it has no hidden one (ApiRequests.getFallbackKey,
// rebuilt here the same way from the same placeholder); the answer is plain JSON
// {"result":{"statusCode":…,"desc":…}, …}. The caller is known by uid (Instagram id) + mid + session_id,
// checked against the account service's sessions: none → 1001 (offline), frozen → 1006, any other
// mismatch → 1002 (kick-off). This part serves the user endpoints (user/update, user/query,
// user/query_list, user/query/distance) from the user records in State, and the two Instagram lists the
// server fetches for the app (relation/buddy/query, explore/u3/search); the other endpoints (explore
// nearby/popular, message, block, likes, friends, invite, credits, store) are added with register /
// registerAttribute / mountRaw by the steps that need them.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppApi implements HttpHandler {

    public static final String BASE = "/app/v1/";

    /** One endpoint: the decrypted request in, the answer's fields (besides "result") out. */
    public interface Endpoint {
        Answer call(Call call) throws JSONException;
    }

    /** A value user/query can ask for that is worked out from stored data rather than stored as sent. */
    public interface Attribute {
        Object value(String uid, Call call) throws JSONException;
    }

    /** A decrypted request and the caller it was checked to come from. */
    public static class Call {
        public final String endpoint;
        public final JSONObject request;
        public final String uid;
        public final State.MainAccount main;

        Call(String endpoint, JSONObject request, String uid, State.MainAccount main) {
            this.endpoint = endpoint;
            this.request = request;
            this.uid = uid;
            this.main = main;
        }
    }

    /** A status code, its description and the answer's other fields. */
    public static class Answer {
        public final int statusCode;
        public final String desc;
        public final JSONObject fields;

        public Answer(int statusCode, String desc, JSONObject fields) {
            this.statusCode = statusCode;
            this.desc = desc;
            this.fields = fields == null ? new JSONObject() : fields;
        }

        public static Answer ok(JSONObject fields) {
            return new Answer(200, "OK", fields);
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("result", new JSONObject().put("statusCode", statusCode).put("desc", desc));
            for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                String k = it.next();
                o.put(k, fields.get(k));
            }
            return o;
        }
    }

    private final State state;
    final InstagramService instagram;
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<String, Endpoint>();
    private final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
    private final Map<String, HttpHandler> raw = new LinkedHashMap<String, HttpHandler>();
    private final SecretKeySpec key;

    public AppApi(State state, InstagramService instagram) {
        this.state = state;
        this.instagram = instagram;
        this.key = new SecretKeySpec(fallbackKey().getBytes(StandardCharsets.UTF_8), "AES");

        register("user/update", new Endpoint() {
            public Answer call(Call c) throws JSONException {
                return userUpdate(c);
            }
        });
        register("user/query", new Endpoint() {
            public Answer call(Call c) throws JSONException {
                return userQuery(c);
            }
        });
        register("user/query_list", new Endpoint() {
            public Answer call(Call c) throws JSONException {
                return userQueryList(c);
            }
        });
        register("user/query/distance", new Endpoint() {
            public Answer call(Call c) throws JSONException {
                return userDistance(c);
            }
        });
        // Instagram lists fetched on the app's behalf, split into users of the app and others
        register("relation/buddy/query", new Endpoint() {
            public Answer call(Call c) throws JSONException {
                return instagramList(c);
            }
        });
        register("explore/u3/search", new Endpoint() {
            public Answer call(Call c) throws JSONException {
                return instagramList(c);
            }
        });
        registerAttribute("credits", new Attribute() {
            public Object value(String uid, Call c) {
                State.MainAccount main = state.mainOfInstagramUser(uid);
                return main == null ? 0 : main.credits;
            }
        });
        registerAttribute("profile_badge", new Attribute() {
            public Object value(String uid, Call c) {
                State.MainAccount main = state.mainOfInstagramUser(uid);
                return main != null && main.paExpire > System.currentTimeMillis() ? 1 : 0; // 1: premium
            }
        });
        registerAttribute("messages", new Attribute() {
            public Object value(String uid, Call c) {
                return state.inbox(uid).size();
            }
        });
        registerAttribute("r_box_info", new Attribute() {
            public Object value(String uid, Call c) throws JSONException {
                return new JSONObject(state.rboxSyncIds(uid));
            }
        });
    }

    /** Serves the endpoint below /app/v1/ (e.g. "relation/u2/like/add"). */
    public void register(String endpoint, Endpoint handler) {
        endpoints.put(endpoint, handler);
    }

    /** Makes user/query answer the named attribute from this source instead of the stored value. */
    public void registerAttribute(String name, Attribute source) {
        attributes.put(name, source);
    }

    /** Serves a path outside /app/v1/ on the app hosts (e.g. "/credits/common/buy", "/iap/v1/buy"). */
    public void mountRaw(String path, HttpHandler handler) {
        raw.put(path, handler);
    }

    /** The debug key of ApiRequests.getFallbackKey: the placeholder's 4-character blocks in the order 2, 1, 4, 3. */
    static String fallbackKey() {
        String p = "YOUR_AES_KEY_16C";
        return p.substring(4, 8) + p.substring(0, 4) + p.substring(12, 16) + p.substring(8, 12);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        HttpHandler rawHandler = raw.get(path);
        if (rawHandler != null) {
            rawHandler.handle(ex);
            return;
        }
        try {
            Answer answer;
            if (!path.startsWith(BASE)) {
                answer = new Answer(400, "unknown endpoint", null);
            } else {
                String name = path.substring(BASE.length());
                while (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                answer = dispatch(name, ex.getRequestURI().getRawQuery());
            }
            StubServer.sendJson(ex, 200, answer.toJson());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private Answer dispatch(String name, String rawQuery) throws JSONException {
        Endpoint endpoint = endpoints.get(name);
        if (endpoint == null) {
            return new Answer(400, "unknown endpoint " + name, null);
        }
        JSONObject request = decrypt(rawQuery);
        if (request == null) {
            return new Answer(400, "bad data", null);
        }
        synchronized (state) {
            String uid = request.optString("uid");
            if (uid.isEmpty()) {
                return new Answer(400, "no uid", null);
            }
            State.MainAccount main = state.main(request.optString("mid", null));
            String sessionId = request.optString("session_id");
            if (main == null || sessionId.isEmpty()) {
                return new Answer(1001, "not signed in", null);
            }
            JSONObject ig = main.subs.get("instagram");
            if ("AccountFreeze".equals(main.status)) {
                return new Answer(1006, "account frozen", null);
            }
            if (main.status != null || main.loggedOut || !sessionId.equals(main.sesnId) || ig == null
                    || !uid.equals(ig.getString("sid"))) {
                return new Answer(1002, "session ended", null);
            }
            state.appUser(uid).put("lastActiveTime", String.valueOf(System.currentTimeMillis()));
            state.appUser(uid).put("mid", main.mid);
            return endpoint.call(new Call(name, request, uid, main));
        }
    }

    /** The request JSON from ?data=, or null when it is missing or does not decrypt. */
    JSONObject decrypt(String rawQuery) {
        String data = StubServer.parseForm(rawQuery).get("data");
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(data));
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** The same envelope the app builds (for checking the server from a plain client). */
    public String encrypt(JSONObject request) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(request.toString().getBytes(StandardCharsets.UTF_8)));
    }

    // ---- user endpoints ----

    /** Stores each attribute named in attributes[] with the value sent under its name; loc [] and city "" clear. */
    private Answer userUpdate(Call c) throws JSONException {
        JSONArray names = c.request.optJSONArray("attributes");
        if (names == null) {
            return new Answer(400, "no attributes", null);
        }
        JSONObject user = state.appUser(c.uid);
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            Object value = c.request.opt(name);
            if (name.equals("loc")) {
                JSONArray loc = c.request.optJSONArray("loc");
                if (loc == null || loc.length() < 2) {
                    user.remove("loc");
                    user.remove("lat");
                    user.remove("lng");
                    user.remove("time");
                } else {
                    user.put("loc", loc);
                    user.put("lng", Double.parseDouble(loc.getString(0)));
                    user.put("lat", Double.parseDouble(loc.getString(1)));
                    user.put("time", System.currentTimeMillis() / 1000);
                }
            } else if (value == null || (name.equals("city") && "".equals(value))) {
                user.remove(name);
            } else {
                user.put(name, value);
            }
        }
        return Answer.ok(null);
    }

    /** query_uid's requested attributes: computed ones from their sources, the rest as stored; 1005 for a non-user. */
    private Answer userQuery(Call c) throws JSONException {
        String queryUid = c.request.optString("query_uid", c.uid);
        if (state.mainOfInstagramUser(queryUid) == null) {
            // not a user of the app (UserDataCallback: 1005 shows the invite button instead of chat)
            return new Answer(1005, "not a user of the app", null);
        }
        JSONArray names = c.request.optJSONArray("attributes");
        JSONObject values = attributesOf(queryUid, names, c);
        JSONObject fields = userObject(queryUid, values);
        fields.put("user_attributes", values);
        for (String computed : attributes.keySet()) {
            if (values.has(computed)) {
                fields.put(computed, values.get(computed));
            }
        }
        return Answer.ok(fields);
    }

    /** users[]: each listed uid the server has a record of, with the requested attributes. */
    private Answer userQueryList(Call c) throws JSONException {
        JSONArray uids = c.request.optJSONArray("uid_list");
        JSONArray names = c.request.optJSONArray("attributes");
        JSONArray users = new JSONArray();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            String uid = uids.getString(i);
            if (state.hasAppUser(uid)) {
                users.put(userObject(uid, attributesOf(uid, names, c)));
            }
        }
        return Answer.ok(new JSONObject().put("users", users));
    }

    /** Distance in km from the sent loc to to_uid's stored location, with to_uid's stored city fields. */
    private Answer userDistance(Call c) throws JSONException {
        JSONArray loc = c.request.optJSONArray("loc");
        String to = c.request.optString("to_uid");
        JSONObject target = state.hasAppUser(to) ? state.appUser(to) : null;
        if (loc == null || loc.length() < 2) {
            return new Answer(400, "no loc", null);
        }
        if (target == null || !target.has("lat")) {
            return new Answer(404, "no location for " + to, null);
        }
        double km = distanceKm(Double.parseDouble(loc.getString(1)), Double.parseDouble(loc.getString(0)),
                target.getDouble("lat"), target.getDouble("lng"));
        JSONObject fields = new JSONObject().put("distance", Math.round(km * 100) / 100.0);
        JSONObject city = cityOf(target);
        for (String k : new String[]{"City", "State", "Country", "SubLocality"}) {
            if (city != null && city.has(k)) {
                fields.put(k, city.get(k));
            }
        }
        return Answer.ok(fields);
    }

    /**
     * param is an Instagram API path with its query ("/users/<id>/follows?count=N&access_token=T[&cursor=C]",
     * "/users/search?q=…&access_token=T"): the server makes that call and answers registered[] (users of the
     * app, with their stored attributes) and un-registered[] (the rest), ids[] in Instagram's order and
     * nextId (the next page's cursor; absent on the last page). An Instagram error comes back as 400.
     */
    private Answer instagramList(Call c) throws JSONException {
        String param = c.request.optString("param");
        int q = param.indexOf('?');
        String path = q < 0 ? param : param.substring(0, q);
        Map<String, String> params = StubServer.parseForm(q < 0 ? null : param.substring(q + 1));
        if (!params.containsKey("access_token")) {
            params.put("access_token", c.request.optString("access_token"));
        }
        InstagramService.Reply reply = instagram.api("GET", path, params);
        if (reply.code != 200) {
            JSONObject meta = reply.body.optJSONObject("meta");
            return new Answer(400, meta == null ? "instagram error" : meta.optString("error_message"), null);
        }
        JSONArray data = reply.body.getJSONArray("data");
        JSONArray registered = new JSONArray();
        JSONArray unregistered = new JSONArray();
        JSONArray ids = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            JSONObject user = new JSONObject(data.getJSONObject(i).toString());
            String id = user.getString("id");
            ids.put(id);
            if (state.mainOfInstagramUser(id) != null) {
                JSONObject stored = state.hasAppUser(id) ? new JSONObject(state.appUser(id).toString()) : new JSONObject();
                JSONObject withApp = userObject(id, stored);
                for (Iterator<String> it = withApp.keys(); it.hasNext(); ) {
                    String k = it.next();
                    user.put(k, withApp.get(k));
                }
                registered.put(user);
            } else {
                unregistered.put(user.put("uid", id));
            }
        }
        JSONObject fields = new JSONObject().put("registered", registered).put("un-registered", unregistered).put("ids", ids);
        JSONObject pagination = reply.body.optJSONObject("pagination");
        if (pagination != null && pagination.has("next_cursor")) {
            fields.put("nextId", pagination.getString("next_cursor"));
        }
        return Answer.ok(fields);
    }

    // ---- helpers ----

    private JSONObject attributesOf(String uid, JSONArray names, Call c) throws JSONException {
        JSONObject stored = state.hasAppUser(uid) ? state.appUser(uid) : new JSONObject();
        JSONObject values = new JSONObject();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            Attribute source = attributes.get(name);
            if (source != null) {
                values.put(name, source.value(uid, c));
            } else if (stored.has(name)) {
                values.put(name, stored.get(name));
            }
        }
        return values;
    }

    /** A user object as UserProfile.parseFromJson reads it: uid, times and location on top, attributes inside. */
    private JSONObject userObject(String uid, JSONObject values) throws JSONException {
        JSONObject stored = state.hasAppUser(uid) ? state.appUser(uid) : new JSONObject();
        JSONObject o = new JSONObject();
        o.put("uid", uid);
        for (String k : new String[]{"lastActiveTime", "lastMsgSendTime", "lat", "lng", "time"}) {
            if (stored.has(k)) {
                o.put(k, stored.get(k));
            }
        }
        if (stored.has("mid")) {
            o.put("mainAccount", new JSONObject().put("mid", stored.get("mid")));
        }
        o.put("attributes", values);
        return o;
    }

    /** The stored city: URL-encoded JSON {SubLocality, City, State, Country, CountryCode}. */
    static JSONObject cityOf(JSONObject user) {
        try {
            String city = user.optString("city", "");
            return city.isEmpty() ? null : new JSONObject(URLDecoder.decode(city, StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
