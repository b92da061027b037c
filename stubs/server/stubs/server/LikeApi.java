// Stand-in for the app server's like endpoints (ApiEndpoints relation/u2/like/add, u2/like/delete,
// u2/likeplus/add). A like is an AppData like link caller → to_mid / to_uid (status 1, contribute at least
// 1); unliking sets status 0. A Like+ costs ProductsPricesList.likePlus credits of the served remote
// config (601 with the balance when short), likes, adds 10 to contribute and delivers its msg and push to
// the other user like a chat message; 1003 when the other user has blocked the caller and 1004 when
// checkBlock is set and the caller has blocked them (neither charges nor delivers). Each answers data =
// the like as it now stands in the caller's active box (RelationApi.item), with credits for Like+.
package stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeApi {

    /** What one Like+ adds to a like's contribute. */
    public static final int LIKE_PLUS_CONTRIBUTE = 10;

    private final State state;

    LikeApi(State state) {
        this.state = state;
    }

    public static void register(StubServer server) {
        final LikeApi api = new LikeApi(server.state);
        server.appApi.register("relation/u2/like/add", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.like(c, true);
            }
        });
        server.appApi.register("relation/u2/like/delete", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.like(c, false);
            }
        });
        server.appApi.register("relation/u2/likeplus/add", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.likePlus(c);
            }
        });
    }

    AppApi.Answer like(AppApi.Call c, boolean on) throws JSONException {
        String to = Users.target(state, c.request);
        if (to == null || to.equals(c.uid)) {
            return new AppApi.Answer(400, "unknown user", null);
        }
        AppData.Link like = state.appData.linkFor(AppData.LIKE, c.uid, to);
        if (on && like.status != 1) {
            like.status = 1;
            like.contribute = Math.max(like.contribute, 1);
            RelationApi.touch(state, AppData.LIKE, like);
        } else if (!on && (like.status != 0 || like.seq == 0)) {
            like.status = 0;
            RelationApi.touch(state, AppData.LIKE, like);
        }
        return AppApi.Answer.ok(new JSONObject().put("data", RelationApi.item(state, AppData.LIKE, like, c.uid, null)));
    }

    AppApi.Answer likePlus(AppApi.Call c) throws JSONException {
        String to = Users.target(state, c.request);
        JSONObject msg = c.request.optJSONObject("msg");
        if (to == null || to.equals(c.uid) || msg == null) {
            return new AppApi.Answer(400, "to_mid or to_uid and msg required", null);
        }
        int price = AppData.configInt("ProductsPricesList", "likePlus", 100);
        JSONObject balance = new JSONObject().put("credits", c.main.credits);
        AppData.Link current = state.appData.link(AppData.LIKE, c.uid, to);
        if (state.appData.isBlocked(to, c.uid)) {
            return new AppApi.Answer(1003, "blocked by the recipient", new JSONObject().put("data", likeData(current, c, balance)));
        }
        if ("1".equals(c.request.optString("checkBlock")) && state.appData.isBlocked(c.uid, to)) {
            return new AppApi.Answer(1004, "recipient is blocked", new JSONObject().put("data", likeData(current, c, balance)));
        }
        if (c.main.credits < price) {
            return new AppApi.Answer(601, "not enough credits", new JSONObject().put("data", balance));
        }
        c.main.credits -= price;
        AppData.Link like = state.appData.linkFor(AppData.LIKE, c.uid, to);
        like.status = 1;
        like.contribute = Math.max(like.contribute, 1) + LIKE_PLUS_CONTRIBUTE;
        RelationApi.touch(state, AppData.LIKE, like);
        MessageApi.deliver(state, c.uid, c.request.optString("from_name", Users.username(state, c.uid)), to, msg,
                c.request.optJSONObject("push"));
        JSONObject data = RelationApi.item(state, AppData.LIKE, like, c.uid, null).put("credits", c.main.credits);
        return AppApi.Answer.ok(new JSONObject().put("data", data));
    }

    /** The like as it stands (or just the balance when there is none) for a refused Like+. */
    private JSONObject likeData(AppData.Link like, AppApi.Call c, JSONObject balance) throws JSONException {
        if (like == null || like.seq == 0) {
            return balance;
        }
        return RelationApi.item(state, AppData.LIKE, like, c.uid, null).put("credits", c.main.credits);
    }
}
