// Stand-in for the app server's invite endpoints (ApiEndpoints relation/invite/query, invite/query/users,
// invite/query/follows, invite/query/bypromote, invite/update). invite/update records, per inviter and
// invitee, when the invite went out, and that locks the invitee for the `interval` minutes the queries send
// (InvitationInterval, 1440 = 24 h). invite/query answers inviteAvaliable (sic) and lastInvitedTime for one
// invitee, and invite/query/follows makes the Instagram list call in `param` (as relation/buddy/query does)
// and answers its invitable users with nextId: both invite only Instagram users who are not on the app.
// invite/query/users answers the subset of invitee_uids the lock alone leaves free (the app asks it about
// its friends, who are on the app); invite/query/bypromote answers `count` app users to mention in a
// promote post (most recently active first) as data[{uid, username}].
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class InviteApi {

    private final State state;
    private final InstagramService instagram;

    InviteApi(State state, InstagramService instagram) {
        this.state = state;
        this.instagram = instagram;
    }

    public static void register(StubServer server) {
        final InviteApi api = new InviteApi(server.state, server.instagram);
        server.appApi.register("relation/invite/query", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.query(c);
            }
        });
        server.appApi.register("relation/invite/query/users", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.queryUsers(c);
            }
        });
        server.appApi.register("relation/invite/query/follows", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.queryFollows(c);
            }
        });
        server.appApi.register("relation/invite/query/bypromote", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.byPromote(c);
            }
        });
        server.appApi.register("relation/invite/update", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.update(c);
            }
        });
    }

    /** Whether the caller may invite uid now: not on the app, and unlocked. */
    private boolean invitable(AppApi.Call c, String uid) {
        return Users.midOfUid(state, uid) == null && unlocked(c, uid);
    }

    /** The lock rules alone: not the caller, not invited by the caller within interval minutes. */
    private boolean unlocked(AppApi.Call c, String uid) {
        if (uid.isEmpty() || uid.equals(c.uid)) {
            return false;
        }
        long last = state.appData.lastInvited(c.uid, uid);
        long interval = ExploreApi.intOf(c.request, "interval", 1440) * 60000L;
        return last == 0 || System.currentTimeMillis() - last >= interval;
    }

    AppApi.Answer query(AppApi.Call c) throws JSONException {
        String uid = c.request.optString("invitee_uid");
        if (uid.isEmpty()) {
            return new AppApi.Answer(400, "invitee_uid required", null);
        }
        JSONObject fields = new JSONObject().put("inviteAvaliable", invitable(c, uid) ? 1 : 0);
        long last = state.appData.lastInvited(c.uid, uid);
        if (last != 0) {
            fields.put("lastInvitedTime", last);
        }
        return AppApi.Answer.ok(fields);
    }

    AppApi.Answer queryUsers(AppApi.Call c) throws JSONException {
        JSONArray uids = c.request.optJSONArray("invitee_uids");
        if (uids == null) {
            return new AppApi.Answer(400, "invitee_uids required", null);
        }
        JSONArray invitable = new JSONArray();
        for (int i = 0; i < uids.length(); i++) {
            if (unlocked(c, uids.optString(i))) {
                invitable.put(uids.optString(i));
            }
        }
        return AppApi.Answer.ok(new JSONObject().put("invitable_uids", invitable));
    }

    AppApi.Answer queryFollows(AppApi.Call c) throws JSONException {
        String param = c.request.optString("param");
        int q = param.indexOf('?');
        if (!param.startsWith("/users/")) {
            return new AppApi.Answer(400, "param required", null);
        }
        Map<String, String> params = StubServer.parseForm(q < 0 ? null : param.substring(q + 1));
        if (!params.containsKey("access_token")) {
            params.put("access_token", c.request.optString("access_token"));
        }
        InstagramService.Reply reply = instagram.api("GET", q < 0 ? param : param.substring(0, q), params);
        if (reply.code != 200) {
            JSONObject meta = reply.body.optJSONObject("meta");
            return new AppApi.Answer(400, meta == null ? "instagram error" : meta.optString("error_message"), null);
        }
        JSONArray data = reply.body.optJSONArray("data");
        JSONArray users = new JSONArray();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject u = data.getJSONObject(i);
            if (invitable(c, u.optString("id"))) {
                users.put(u);
            }
        }
        JSONObject fields = new JSONObject().put("invitable_users", users);
        JSONObject pagination = reply.body.optJSONObject("pagination");
        if (pagination != null && pagination.has("next_cursor")) {
            fields.put("nextId", pagination.getString("next_cursor"));
        }
        return AppApi.Answer.ok(fields);
    }

    AppApi.Answer byPromote(AppApi.Call c) throws JSONException {
        int count = ExploreApi.intOf(c.request, "count", 5);
        List<String> uids = new ArrayList<String>();
        for (String uid : state.appUserIds()) {
            if (!uid.equals(c.uid) && Users.midOfUid(state, uid) != null && !Users.blockedEitherWay(state, c.uid, uid)) {
                uids.add(uid);
            }
        }
        Collections.sort(uids, new Comparator<String>() {
            public int compare(String a, String b) {
                return Long.compare(Users.storedTime(state, b, "lastActiveTime"), Users.storedTime(state, a, "lastActiveTime"));
            }
        });
        JSONArray data = new JSONArray();
        for (int i = 0; i < uids.size() && data.length() < count; i++) {
            data.put(new JSONObject().put("uid", uids.get(i)).put("username", Users.username(state, uids.get(i))));
        }
        return AppApi.Answer.ok(new JSONObject().put("data", data));
    }

    /** Records that the caller invited each of invitee_uids now (actions e.g. ["bypromote"]). */
    AppApi.Answer update(AppApi.Call c) throws JSONException {
        JSONArray uids = c.request.optJSONArray("invitee_uids");
        if (uids == null || uids.length() == 0) {
            return new AppApi.Answer(400, "invitee_uids required", null);
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < uids.length(); i++) {
            state.appData.setInvited(c.uid, uids.optString(i), now);
        }
        JSONArray actions = c.request.optJSONArray("actions");
        state.appData.addInviteRecord(new AppData.Record(c.uid, new JSONObject().put("invitee_uids", uids)
                .put("actions", actions == null ? new JSONArray() : actions)));
        return AppApi.Answer.ok(null);
    }
}
