// Stand-in for Instagram as the app uses it:
// - the public API v1 on api.instagram.com: users/{id|self}, relationship GET/POST, follows / followed-by /
//   requested-by, media/recent with max_id paging (photos and videos), media/{id}, media likes POST/DELETE,
//   users/search;
// - its OAuth sign-in page /oauth/authorize: a plain form that checks the user name and password and sends
//   the browser back to redirect_uri with ?code=… (or #access_token=…), or with
//   ?error=access_denied&error_reason=user_denied on Cancel; a refused log-in comes back to the form at an
//   address carrying login_error=wrong_password|unknown_user; and the code exchange /oauth/access_token;
// - the private API on i.instagram.com: accounts/login, users/{id}/info;
// - the images (and videos) on images.ak.instagram.com, and a plain page on the app's redirect_uri host
//   (redirect.instagram.example) for clients that follow the redirect.
// Everything is answered from the accounts, follows, media and likes kept in State.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InstagramService implements HttpHandler {

    public static final String API_BASE = "https://api.instagram.com/v1";
    public static final String INVALID_TOKEN_MESSAGE = "The access_token provided is invalid.";
    static final int RATE_LIMIT = 5000;
    /** Query parameter of the sign-in page's address after a refused log-in: wrong_password or unknown_user. */
    public static final String LOGIN_ERROR = "login_error";
    public static final String WRONG_PASSWORD = "wrong_password";
    public static final String UNKNOWN_USER = "unknown_user";

    private final State state;
    /** requests per token in the current hour, for X-Ratelimit-Remaining */
    private final Map<String, int[]> calls = new HashMap<String, int[]>();
    private long hour;

    /** An answer: HTTP status and JSON body. */
    public static class Reply {
        public final int code;
        public final JSONObject body;

        Reply(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    public InstagramService(State state) {
        this.state = state;
        state.putFile(State.IMAGE_BASE + "profiles/anonymousUser.jpg", State.placeholderImage(150, java.awt.Color.LIGHT_GRAY));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = StubServer.host(ex);
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (host.equals("images.ak.instagram.com")) {
                byte[] data = state.file(State.IMAGE_BASE + path.substring(1));
                StubServer.send(ex, data == null ? 404 : 200, path.endsWith(".avi") ? "video/avi" : "image/jpeg", data);
            } else if (host.equals("redirect.instagram.example")) {
                // the app stops the web view at its redirect_uri and reads the code from the address;
                // a client that follows the redirect anyway gets a plain page
                StubServer.send(ex, 200, "text/html; charset=utf-8",
                        "<!DOCTYPE html>\n<html><body><p>Signed in. You can close this page.</p></body></html>\n"
                                .getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("i.instagram.com")) {
                Reply r = privateApi(method, path, StubServer.params(ex), ex.getRequestHeaders().getFirst("Cookie"), ex);
                StubServer.sendJson(ex, r.code, r.body);
            } else if (path.startsWith("/oauth/authorize")) {
                authorize(ex, method);
            } else if (path.startsWith("/oauth/access_token")) {
                Reply r = exchangeCode(StubServer.params(ex));
                StubServer.sendJson(ex, r.code, r.body);
            } else if (path.startsWith("/v1/")) {
                Map<String, String> params = StubServer.params(ex);
                Reply r = api(method, path.substring(3), params);
                String token = params.get("access_token");
                if (token != null) {
                    ex.getResponseHeaders().set("X-Ratelimit-Limit", String.valueOf(RATE_LIMIT));
                    ex.getResponseHeaders().set("X-Ratelimit-Remaining", String.valueOf(countCall(token)));
                }
                StubServer.sendJson(ex, r.code, r.body);
            } else {
                StubServer.sendJson(ex, 404, error(404, "APINotFoundError", "this endpoint does not exist").body);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized int countCall(String token) {
        long nowHour = System.currentTimeMillis() / 3600000L;
        if (nowHour != hour) {
            calls.clear();
            hour = nowHour;
        }
        int[] n = calls.get(token);
        if (n == null) {
            n = new int[1];
            calls.put(token, n);
        }
        n[0]++;
        return Math.max(0, RATE_LIMIT - n[0]);
    }

    // ---- public API v1 ----

    /**
     * One API call: path below /v1 (e.g. "/users/self"), parameters from the query and form body.
     * Also used by the app server for the calls it makes on the app's behalf.
     */
    public Reply api(String method, String path, Map<String, String> params) throws JSONException {
        String token = params.get("access_token");
        if (token == null || token.isEmpty()) {
            return error(400, "OAuthParameterException", "Missing client_id or access_token URL parameter.");
        }
        String viewer = state.tokenUser(token);
        if (viewer == null) {
            return error(400, "OAuthAccessTokenException", INVALID_TOKEN_MESSAGE);
        }
        String[] seg = trimSlashes(path).split("/");
        synchronized (state) {
            if (seg.length >= 2 && seg[0].equals("users")) {
                if (seg[1].equals("search") && seg.length == 2) {
                    return search(params);
                }
                String id = seg[1].equals("self") ? viewer : seg[1];
                State.IgUser user = state.igUser(id);
                if (user == null) {
                    return error(400, "APINotFoundError", "this user does not exist");
                }
                String sub = seg.length > 2 ? seg[2] : "";
                if (sub.equals("relationship")) {
                    return "POST".equals(method) ? setRelationship(viewer, user, params.get("action")) : relationship(viewer, user);
                }
                if (sub.equals("requested-by")) {
                    return id.equals(viewer) ? userList(new ArrayList<State.IgUser>(requesters(user)), params, path)
                            : error(400, "APINotAllowedError", "you cannot view this resource");
                }
                if (!canView(viewer, user)) {
                    return error(400, "APINotAllowedError", "you cannot view this resource");
                }
                if (sub.isEmpty()) {
                    return ok(userJson(user, true));
                }
                if (sub.equals("follows")) {
                    return userList(state.following(id), params, path);
                }
                if (sub.equals("followed-by")) {
                    return userList(state.followers(id), params, path);
                }
                if (sub.equals("media") && seg.length > 3 && seg[3].equals("recent")) {
                    return recentMedia(viewer, user, params, path);
                }
            } else if (seg.length >= 2 && seg[0].equals("media")) {
                State.Media m = state.media(seg[1]);
                if (m == null) {
                    return error(400, "APINotFoundError", "invalid media id");
                }
                if (!canView(viewer, state.igUser(m.ownerId))) {
                    return error(400, "APINotAllowedError", "you cannot view this resource");
                }
                if (seg.length == 2) {
                    return ok(mediaJson(m, viewer));
                }
                if (seg[2].equals("likes")) {
                    if ("POST".equals(method)) {
                        m.likers.add(viewer);
                        return ok(JSONObject.NULL);
                    }
                    if ("DELETE".equals(method)) {
                        m.likers.remove(viewer);
                        return ok(JSONObject.NULL);
                    }
                    return userList(likers(m), params, path);
                }
            }
        }
        return error(404, "APINotFoundError", "this endpoint does not exist");
    }

    private boolean canView(String viewer, State.IgUser user) {
        return !user.isPrivate || user.id.equals(viewer) || state.igUser(viewer).follows.contains(user.id);
    }

    private List<State.IgUser> requesters(State.IgUser user) {
        List<State.IgUser> list = new ArrayList<State.IgUser>();
        for (String id : user.requestedBy) {
            list.add(state.igUser(id));
        }
        return list;
    }

    private List<State.IgUser> likers(State.Media m) {
        List<State.IgUser> list = new ArrayList<State.IgUser>();
        for (String id : m.likers) {
            list.add(state.igUser(id));
        }
        return list;
    }

    private Reply relationship(String viewer, State.IgUser target) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("outgoing_status", state.outgoingStatus(viewer, target.id));
        String incoming = state.outgoingStatus(target.id, viewer);
        data.put("incoming_status", incoming.equals("follows") ? "followed_by" : incoming.equals("requested") ? "requested_by" : "none");
        data.put("target_user_is_private", target.isPrivate);
        return ok(data);
    }

    private Reply setRelationship(String viewer, State.IgUser target, String action) throws JSONException {
        if (target.id.equals(viewer)) {
            return error(400, "APIInvalidParametersError", "you cannot follow yourself");
        }
        if ("follow".equals(action)) {
            state.follow(viewer, target.id);
        } else if ("unfollow".equals(action)) {
            state.unfollow(viewer, target.id);
        } else if ("approve".equals(action) && state.igUser(viewer).requestedBy.remove(target.id)) {
            target.follows.add(viewer);
        } else if ("ignore".equals(action)) {
            state.igUser(viewer).requestedBy.remove(target.id);
        } else if (!"approve".equals(action)) {
            return error(400, "APIInvalidParametersError", "please supply a valid action");
        }
        JSONObject data = new JSONObject();
        data.put("outgoing_status", state.outgoingStatus(viewer, target.id));
        data.put("target_user_is_private", target.isPrivate);
        return ok(data);
    }

    /** A page of users: count (default 50) from cursor (an offset), with next_url / next_cursor when more remain. */
    private Reply userList(List<State.IgUser> users, Map<String, String> params, String path) throws JSONException {
        int count = intParam(params, "count", 50);
        int from = intParam(params, "cursor", 0);
        JSONArray data = new JSONArray();
        for (int i = from; i < users.size() && i < from + count; i++) {
            data.put(userJson(users.get(i), false));
        }
        JSONObject pagination = new JSONObject();
        if (from + count < users.size()) {
            String next = String.valueOf(from + count);
            pagination.put("next_cursor", next);
            pagination.put("next_url", nextUrl(path, params, "cursor", next));
        }
        return ok(data).with("pagination", pagination);
    }

    /** Newest first; max_id (exclusive) pages back to older media. */
    private Reply recentMedia(String viewer, State.IgUser user, Map<String, String> params, String path) throws JSONException {
        int count = intParam(params, "count", 20);
        String maxId = params.get("max_id");
        List<State.Media> all = state.mediaOf(user.id);
        int from = 0;
        if (maxId != null && !maxId.isEmpty()) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).id.equals(maxId)) {
                    from = i + 1;
                    break;
                }
            }
        }
        JSONArray data = new JSONArray();
        int end = Math.min(all.size(), from + count);
        for (int i = from; i < end; i++) {
            data.put(mediaJson(all.get(i), viewer));
        }
        JSONObject pagination = new JSONObject();
        if (end < all.size() && end > from) {
            String next = all.get(end - 1).id;
            pagination.put("next_max_id", next);
            pagination.put("next_url", nextUrl(path, params, "max_id", next));
        }
        return ok(data).with("pagination", pagination);
    }

    private Reply search(Map<String, String> params) throws JSONException {
        String q = params.get("q") == null ? "" : params.get("q").toLowerCase(Locale.ROOT);
        int count = intParam(params, "count", 50);
        JSONArray data = new JSONArray();
        for (State.IgUser u : state.igUsers()) {
            if (data.length() < count && !q.isEmpty() && (u.username.toLowerCase(Locale.ROOT).contains(q)
                    || u.fullName.toLowerCase(Locale.ROOT).contains(q))) {
                data.put(userJson(u, false));
            }
        }
        return ok(data);
    }

    JSONObject userJson(State.IgUser u, boolean counts) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("username", u.username);
        o.put("full_name", u.fullName);
        o.put("profile_picture", u.profilePicture);
        o.put("bio", u.bio);
        o.put("website", u.website);
        if (counts) {
            JSONObject c = new JSONObject();
            c.put("media", state.mediaOf(u.id).size());
            c.put("follows", u.follows.size());
            c.put("followed_by", state.followers(u.id).size());
            o.put("counts", c);
        }
        return o;
    }

    JSONObject mediaJson(State.Media m, String viewer) throws JSONException {
        State.IgUser owner = state.igUser(m.ownerId);
        JSONObject o = new JSONObject();
        o.put("id", m.id);
        o.put("type", m.videoUrl == null ? "image" : "video");
        o.put("created_time", String.valueOf(m.createdTime));
        o.put("link", "http://instagram.com/p/" + m.id + "/");
        // Here filter is always Normal, tags is always empty and location is always null.
        // Instagram filled these in from the actual post.
        o.put("filter", "Normal");
        o.put("tags", new JSONArray());
        o.put("location", JSONObject.NULL);
        JSONObject images = new JSONObject();
        images.put("thumbnail", image(m.imageUrl, 150));
        images.put("low_resolution", image(m.imageUrl, 306));
        images.put("standard_resolution", image(m.imageUrl, 612));
        o.put("images", images);
        if (m.videoUrl != null) {
            // This stub gives only a standard_resolution rendition for a video, sized like the
            // low_resolution image. Instagram also listed low_resolution and low_bandwidth video
            // renditions.
            o.put("videos", new JSONObject().put("standard_resolution", image(m.videoUrl, 306)));
        }
        if (m.caption != null) {
            JSONObject caption = new JSONObject();
            caption.put("id", m.id + "_c");
            caption.put("text", m.caption);
            caption.put("created_time", String.valueOf(m.createdTime));
            caption.put("from", userJson(owner, false));
            o.put("caption", caption);
        } else {
            o.put("caption", JSONObject.NULL);
        }
        JSONObject likes = new JSONObject();
        likes.put("count", m.likers.size());
        JSONArray likeData = new JSONArray();
        for (State.IgUser u : likers(m)) {
            likeData.put(userJson(u, false));
        }
        likes.put("data", likeData);
        o.put("likes", likes);
        o.put("user_has_liked", m.likers.contains(viewer));
        // This stub always reports zero comments with an empty list. Instagram returned the post's
        // real comment count and its recent comments.
        JSONObject comments = new JSONObject();
        comments.put("count", 0);
        comments.put("data", new JSONArray());
        o.put("comments", comments);
        o.put("user", userJson(owner, false));
        return o;
    }

    private static JSONObject image(String url, int size) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("url", url);
        o.put("width", size);
        o.put("height", size);
        return o;
    }

    private static String nextUrl(String path, Map<String, String> params, String name, String value) {
        StringBuilder sb = new StringBuilder(API_BASE).append(path);
        String sep = "?";
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals(name)) {
                sb.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
                sep = "&";
            }
        }
        return sb.append(sep).append(name).append('=').append(enc(value)).toString();
    }

    // ---- OAuth ----

    private void authorize(HttpExchange ex, String method) throws IOException, JSONException {
        Map<String, String> p = StubServer.params(ex);
        String clientId = p.get("client_id");
        String redirectUri = p.get("redirect_uri");
        String responseType = p.get("response_type");
        // This stub accepts any non-empty client_id and redirect_uri. Instagram refuses a
        // client_id it has not registered, and a redirect_uri that does not match the one
        // registered for that client.
        if (isEmpty(clientId) || isEmpty(redirectUri) || !("code".equals(responseType) || "token".equals(responseType))) {
            StubServer.sendJson(ex, 400, new JSONObject().put("code", 400).put("error_type", "OAuthException")
                    .put("error_message", "You must include a valid client_id, response_type, and redirect_uri parameters"));
            return;
        }
        if (!"POST".equals(method)) {
            String loginError = p.get(LOGIN_ERROR);
            page(ex, clientId, redirectUri, responseType, p.get("username"), loginError == null ? null
                    : UNKNOWN_USER.equals(loginError) ? "The username you entered doesn't belong to an account."
                    : "Sorry, your password was incorrect. Please double-check your password.");
            return;
        }
        if ("cancel".equals(p.get("action"))) {
            StubServer.redirect(ex, redirectUri + (redirectUri.contains("?") ? "&" : "?")
                    + "error=access_denied&error_reason=user_denied&error_description=" + enc("The user denied your request."));
            return;
        }
        State.IgUser user = state.igUserByName(p.get("username") == null ? "" : p.get("username").trim());
        if (user == null || !user.password.equals(p.get("password"))) {
            // back to the form (post/redirect/get), the reason in the page's address for the app to see
            StubServer.redirect(ex, (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://")
                    + StubServer.host(ex) + "/oauth/authorize/?client_id=" + enc(clientId) + "&redirect_uri=" + enc(redirectUri)
                    + "&response_type=" + responseType + "&username=" + enc(p.get("username") == null ? "" : p.get("username"))
                    + "&" + LOGIN_ERROR + "=" + (user == null ? UNKNOWN_USER : WRONG_PASSWORD));
            return;
        }
        if ("code".equals(responseType)) {
            String code = state.issueCode(user.id, clientId, redirectUri);
            StubServer.redirect(ex, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
        } else {
            StubServer.redirect(ex, redirectUri + "#access_token=" + state.issueToken(user.id));
        }
    }

    private static void page(HttpExchange ex, String clientId, String redirectUri, String responseType, String username,
            String error) throws IOException {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Log in</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head>\n<body style=\"font-family:sans-serif\">\n"
                + "<h2>Log in</h2>\n"
                + (error == null ? "" : "<p id=\"error\" style=\"color:#c00\">" + esc(error) + "</p>\n")
                + "<form method=\"post\" action=\"/oauth/authorize/\">\n"
                + hidden("client_id", clientId) + hidden("redirect_uri", redirectUri) + hidden("response_type", responseType)
                + "<p><input name=\"username\" placeholder=\"Username\" value=\"" + esc(username == null ? "" : username) + "\"></p>\n"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>\n"
                + "<p><button name=\"action\" value=\"login\">Log in</button> "
                + "<button name=\"action\" value=\"cancel\">Cancel</button></p>\n"
                + "</form>\n</body></html>\n";
        StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">\n";
    }

    /** POST /oauth/access_token: code -> {access_token, user}. Also used by the account service. */
    public Reply exchangeCode(Map<String, String> p) throws JSONException {
        State.AuthCode code = state.takeCode(p.get("code"));
        // This stub never reads client_secret or grant_type. It compares client_id and
        // redirect_uri only when they are sent. Instagram requires all four for the code exchange.
        if (code == null || (p.get("redirect_uri") != null && !p.get("redirect_uri").equals(code.redirectUri))
                || (p.get("client_id") != null && !p.get("client_id").equals(code.clientId))) {
            return new Reply(400, new JSONObject().put("code", 400).put("error_type", "OAuthException")
                    .put("error_message", "No matching code found."));
        }
        State.IgUser user = state.igUser(code.userId);
        return new Reply(200, new JSONObject().put("access_token", state.issueToken(user.id)).put("user", userJson(user, false)));
    }

    // ---- private API (i.instagram.com) ----

    private Reply privateApi(String method, String path, Map<String, String> p, String cookieHeader, HttpExchange ex)
            throws JSONException {
        if (path.startsWith("/api/v1/accounts/login")) {
            JSONObject body = signedBody(p.get("signed_body"));
            State.IgUser user = body == null ? null : state.igUserByName(body.optString("username"));
            if (user == null) {
                return new Reply(400, new JSONObject().put("status", "fail").put("message", "The username you entered doesn't appear to belong to an account."));
            }
            if (!user.password.equals(body.optString("password"))) {
                return new Reply(400, new JSONObject().put("status", "fail").put("message", "The password you entered is incorrect. Please try again."));
            }
            ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + state.issueCookie(user.id) + "; Path=/; HttpOnly");
            ex.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + user.id + "; Path=/");
            JSONObject logged = new JSONObject().put("pk", Long.parseLong(user.id)).put("username", user.username)
                    .put("full_name", user.fullName).put("profile_pic_url", user.profilePicture).put("is_private", user.isPrivate);
            return new Reply(200, new JSONObject().put("status", "ok").put("logged_in_user", logged));
        }
        String viewer = state.cookieUser(cookieValue(cookieHeader, "sessionid"));
        if (viewer == null) {
            return new Reply(403, new JSONObject().put("status", "fail").put("message", "login_required"));
        }
        String[] seg = trimSlashes(path).split("/");
        if (seg.length == 5 && seg[2].equals("users") && seg[4].equals("info")) {
            synchronized (state) {
                State.IgUser u = state.igUser(seg[3]);
                if (u == null) {
                    return new Reply(404, new JSONObject().put("status", "fail").put("message", "User not found"));
                }
                JSONObject user = new JSONObject().put("pk", Long.parseLong(u.id)).put("username", u.username)
                        .put("full_name", u.fullName).put("profile_pic_url", u.profilePicture).put("biography", u.bio)
                        .put("external_url", u.website).put("is_private", u.isPrivate)
                        .put("media_count", state.mediaOf(u.id).size()).put("following_count", u.follows.size())
                        .put("follower_count", state.followers(u.id).size());
                return new Reply(200, new JSONObject().put("status", "ok").put("user", user));
            }
        }
        return new Reply(404, new JSONObject().put("status", "fail").put("message", "Page not found"));
    }

    /** signed_body is "<signature>.<JSON>"; the signature comes from a native key this stand-in cannot know. */
    private static JSONObject signedBody(String signed) {
        if (signed == null || signed.indexOf('.') < 0) {
            return null;
        }
        try {
            return new JSONObject(signed.substring(signed.indexOf('.') + 1));
        } catch (JSONException e) {
            return null;
        }
    }

    private static String cookieValue(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return kv[1];
            }
        }
        return null;
    }

    // ---- helpers ----

    static Reply error(int code, String type, String message) {
        try {
            JSONObject meta = new JSONObject().put("error_type", type).put("code", code).put("error_message", message);
            return new Reply(code, new JSONObject().put("meta", meta));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static OkReply ok(Object data) throws JSONException {
        return new OkReply(new JSONObject().put("meta", new JSONObject().put("code", 200)).put("data", data));
    }

    private static class OkReply extends Reply {
        OkReply(JSONObject body) {
            super(200, body);
        }

        OkReply with(String key, Object value) throws JSONException {
            body.put(key, value);
            return this;
        }
    }

    private static int intParam(Map<String, String> p, String name, int def) {
        try {
            return p.get(name) == null ? def : Integer.parseInt(p.get(name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String trimSlashes(String path) {
        int a = 0;
        int b = path.length();
        while (a < b && path.charAt(a) == '/') {
            a++;
        }
        while (b > a && path.charAt(b - 1) == '/') {
            b--;
        }
        return path.substring(a, b);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
