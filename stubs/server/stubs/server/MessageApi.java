// Stand-in for the app server's message and notification endpoints (ApiEndpoints message/send,
// messageplus/send, message/receive, message/delete, report/user, notification/tap, notification/pub).
// A sent message goes into the recipient's mailbox (State.inbox) as {msgid, fromuid, from_name, msg
// (URL-encoded JSON), time (ms)} and the push that goes with it is queued as a record (AppData.pushes)
// instead of reaching a device. Answers: 1003 when the recipient has blocked the sender (not delivered),
// 1004 when checkBlock is set and the sender has blocked the recipient. messageplus/send (a private note)
// costs ProductsPricesList.privateNote credits of the served remote config unless test_user is sent,
// 601 when the balance is short; data.credits is the balance. message/receive hands out the oldest
// `count` messages with left_count; message/delete removes the msgid range once the app has stored it.
// Also the image relay (relay.api.example and the debug relay address, /relay/app?data=<the same
// encrypted envelope> {media_id, media_url}) that hands a mini chat's Instagram photo through: it answers
// the bytes of the photo stored under media_url.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

public class MessageApi {

    private final State state;

    MessageApi(State state) {
        this.state = state;
    }

    public static void register(final StubServer server) {
        final MessageApi api = new MessageApi(server.state);
        HttpHandler relay = new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                JSONObject request = "/relay/app".equals(ex.getRequestURI().getPath())
                        ? server.appApi.decrypt(ex.getRequestURI().getRawQuery()) : null;
                byte[] image = request == null ? null : server.state.file(request.optString("media_url"));
                StubServer.send(ex, image == null ? 404 : 200, image == null ? "text/plain" : "image/jpeg", image);
            }
        };
        server.mountHost("relay.api.example", relay);
        server.mountHost(StubServer.TEST_RELAY_HOST, relay);
        server.appApi.register("message/send", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.send(c, 0);
            }
        });
        server.appApi.register("messageplus/send", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                boolean free = c.request.has("test_user");
                return api.send(c, free ? 0 : AppData.configInt("ProductsPricesList", "privateNote", 50));
            }
        });
        server.appApi.register("message/receive", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.receive(c);
            }
        });
        server.appApi.register("message/delete", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.delete(c);
            }
        });
        server.appApi.register("report/user", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.report(c);
            }
        });
        server.appApi.register("notification/tap", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.tap(c);
            }
        });
        server.appApi.register("notification/pub", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.pub(c);
            }
        });
    }

    /** Delivers msg from the caller to touid; price > 0 charges the caller's credits first. */
    AppApi.Answer send(AppApi.Call c, int price) throws JSONException {
        String to = c.request.optString("touid");
        JSONObject msg = c.request.optJSONObject("msg");
        if (to.isEmpty() || msg == null) {
            return new AppApi.Answer(400, "touid and msg required", null);
        }
        if (state.igUser(to) == null && !state.hasAppUser(to)) {
            return new AppApi.Answer(400, "unknown user " + to, null);
        }
        JSONObject data = new JSONObject();
        if (state.appData.isBlocked(to, c.uid)) {
            return new AppApi.Answer(1003, "blocked by the recipient", data.put("credits", c.main.credits));
        }
        if ("1".equals(c.request.optString("checkBlock")) && state.appData.isBlocked(c.uid, to)) {
            return new AppApi.Answer(1004, "recipient is blocked", data.put("credits", c.main.credits));
        }
        if (price > 0 && c.main.credits < price) {
            return new AppApi.Answer(601, "not enough credits", data.put("credits", c.main.credits));
        }
        c.main.credits -= price;
        deliver(state, c.uid, c.request.optString("from_name", Users.username(state, c.uid)), to, msg,
                c.request.optJSONObject("push"));
        return AppApi.Answer.ok(new JSONObject().put("data", data.put("credits", c.main.credits)));
    }

    /** Puts a message into to's mailbox and queues its push (used by Like+ too). Returns the msgid. */
    static long deliver(State state, String from, String fromName, String to, JSONObject msg, JSONObject push) throws JSONException {
        long now = System.currentTimeMillis();
        long msgid = state.appData.newMsgId();
        JSONObject m = new JSONObject();
        m.put("msgid", msgid);
        m.put("fromuid", from);
        m.put("from_name", fromName);
        m.put("msg", URLEncoder.encode(msg.toString(), StandardCharsets.UTF_8));
        m.put("time", now);
        state.inbox(to).add(m);
        state.appUser(from).put("lastMsgSendTime", String.valueOf(now));
        if (push != null) {
            JSONObject bundle = new JSONObject(push.toString());
            String mid = Users.midOfUid(state, to);
            if (mid != null) {
                bundle.put("mid", mid);
            }
            state.appData.addPush(new AppData.Push(to, from, bundle.optString("InstameAction", "message"), bundle));
        }
        return msgid;
    }

    /** The oldest `count` waiting messages; left_count = how many stay after them. */
    AppApi.Answer receive(AppApi.Call c) throws JSONException {
        int count = ExploreApi.intOf(c.request, "count", 200);
        List<JSONObject> inbox = state.inbox(c.uid);
        JSONArray messages = new JSONArray();
        for (int i = 0; i < inbox.size() && i < count; i++) {
            messages.put(new JSONObject(inbox.get(i).toString()));
        }
        return AppApi.Answer.ok(new JSONObject().put("messages", messages)
                .put("left_count", inbox.size() - messages.length()));
    }

    /** Removes the caller's messages with msgid_begin ≤ msgid ≤ msgid_end. */
    AppApi.Answer delete(AppApi.Call c) throws JSONException {
        long begin;
        long end;
        try {
            begin = Long.parseLong(c.request.optString("msgid_begin"));
            end = Long.parseLong(c.request.optString("msgid_end"));
        } catch (NumberFormatException e) {
            return new AppApi.Answer(400, "msgid_begin and msgid_end required", null);
        }
        int removed = 0;
        for (Iterator<JSONObject> it = state.inbox(c.uid).iterator(); it.hasNext(); ) {
            long id = it.next().getLong("msgid");
            if (id >= begin && id <= end) {
                it.remove();
                removed++;
            }
        }
        return AppApi.Answer.ok(new JSONObject().put("deleted", removed));
    }

    /** Keeps the report (to_uid, reason "0".."3", up to 10 quoted messages) for a test to read. */
    AppApi.Answer report(AppApi.Call c) throws JSONException {
        String to = c.request.optString("to_uid");
        String reason = c.request.optString("reason");
        if (to.isEmpty() || !reason.matches("[0-3]")) {
            return new AppApi.Answer(400, "to_uid and reason 0-3 required", null);
        }
        JSONObject fields = new JSONObject().put("to_uid", to).put("reason", reason);
        JSONArray messages = c.request.optJSONArray("messages");
        fields.put("messages", messages == null ? new JSONArray() : messages);
        state.appData.addReport(new AppData.Record(c.uid, fields));
        return AppApi.Answer.ok(null);
    }

    /** Records that the caller opened a push of push_type. */
    AppApi.Answer tap(AppApi.Call c) throws JSONException {
        String type = c.request.optString("push_type");
        if (type.isEmpty()) {
            return new AppApi.Answer(400, "push_type required", null);
        }
        state.appData.addTap(new AppData.Record(c.uid, new JSONObject().put("push_type", type)));
        return AppApi.Answer.ok(null);
    }

    /**
     * Queues a push of push_type (Follow_User, Like_Photo) for the user to_mid names: a main account id,
     * or (as the app sends it) an Instagram username. Users not on the app get none.
     */
    AppApi.Answer pub(AppApi.Call c) throws JSONException {
        String toMid = c.request.optString("to_mid");
        String type = c.request.optString("push_type");
        if (toMid.isEmpty() || type.isEmpty()) {
            return new AppApi.Answer(400, "to_mid and push_type required", null);
        }
        String to = Users.uidOfMid(state, toMid);
        if (to == null) {
            State.IgUser ig = state.igUserByName(toMid);
            to = ig == null ? null : ig.id;
        }
        if (to == null) {
            return new AppApi.Answer(400, "unknown user " + toMid, null);
        }
        String mid = Users.midOfUid(state, to);
        if (mid != null && !Users.blockedEitherWay(state, c.uid, to)) {
            String me = "@" + Users.username(state, c.uid);
            String alert = type.equals("Follow_User") ? me + " started following you"
                    : type.equals("Like_Photo") ? me + " liked your photo" : me;
            JSONObject bundle = new JSONObject().put("aps", new JSONObject().put("alert", alert).put("sound", "default"))
                    .put("InstameAction", type).put("From_Uid", c.uid).put("mid", mid);
            state.appData.addPush(new AppData.Push(to, c.uid, type, bundle));
        }
        return AppApi.Answer.ok(null);
    }
}
