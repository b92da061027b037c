// Stand-in for the app server's relation endpoints (ApiEndpoints relation/block/query, block/update,
// u2/friend/add, u2/friend/add/withcontact, u2/friend/delete and the inbox delta-sync lists
// u2/like/query/list/passive, u2/like/query/list/active/all, u2/contact/query/list/passive,
// u2/contact/query/list/active/all, u2/friend/query/list/active/all). Relations are AppData links
// (from → to) of three kinds: like, contact (with its ContactSource code) and friend. Every change gives
// the link a new sequence id from one counter; the link is then the item with that seq_id in the
// owner's active box and the other user's passive box, and State.rboxSyncIds (<kind>_active_sync_id,
// <kind>_passive_sync_id, what user/query r_box_info answers) move to it. A list call sends
// from_seq_id (upper end) and to_seq_id (lower end): the reply holds that box's items with to < seq_id <
// from, newest first, PAGE at a time, and next_seq_id (the lowest seq_id sent) while more remain, else 0.
// friend/add with `source` adds contacts (ContactAddTask); without it, it adds friends (FriendAddTask),
// add/withcontact adds the contact as well; friend/delete ends the friendship and keeps the contact.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RelationApi {

    /** Items per delta-sync page. */
    public static final int PAGE = 50;
    /** ContactSource.ADD_FRIEND */
    static final int SOURCE_ADD_FRIEND = 600;

    private final State state;

    RelationApi(State state) {
        this.state = state;
    }

    public static void register(StubServer server) {
        final RelationApi api = new RelationApi(server.state);
        server.appApi.register("relation/block/query", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.blockQuery(c);
            }
        });
        server.appApi.register("relation/block/update", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.blockUpdate(c);
            }
        });
        server.appApi.register("relation/u2/friend/add", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.friendAdd(c, false);
            }
        });
        server.appApi.register("relation/u2/friend/add/withcontact", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.friendAdd(c, true);
            }
        });
        server.appApi.register("relation/u2/friend/delete", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.friendDelete(c);
            }
        });
        registerList(server, api, "relation/u2/like/query/list/passive", AppData.LIKE, false);
        registerList(server, api, "relation/u2/like/query/list/active/all", AppData.LIKE, true);
        registerList(server, api, "relation/u2/contact/query/list/passive", AppData.CONTACT, false);
        registerList(server, api, "relation/u2/contact/query/list/active/all", AppData.CONTACT, true);
        registerList(server, api, "relation/u2/friend/query/list/active/all", AppData.FRIEND, true);
    }

    private static void registerList(StubServer server, final RelationApi api, String endpoint, final String kind, final boolean active) {
        server.appApi.register(endpoint, new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.list(c, kind, active);
            }
        });
    }

    // ---- blocks ----

    /** count blocked users from the offset nextUid (0 = first page); nextUid of the next page, 0 on the last. */
    AppApi.Answer blockQuery(AppApi.Call c) throws JSONException {
        int count = Math.max(1, ExploreApi.intOf(c.request, "count", 200));
        int from = Math.max(0, ExploreApi.intOf(c.request, "nextUid", 0));
        List<String> blocked = state.appData.blocked(c.uid);
        JSONArray users = new JSONArray();
        for (int i = from; i < blocked.size() && i < from + count; i++) {
            users.put(new JSONObject().put("uid", blocked.get(i)).put("userName", Users.username(state, blocked.get(i))));
        }
        int next = from + count < blocked.size() ? from + count : 0;
        return AppApi.Answer.ok(new JSONObject().put("blockedUsers", users).put("nextUid", next));
    }

    AppApi.Answer blockUpdate(AppApi.Call c) throws JSONException {
        String uid = c.request.optString("blockedUserUid");
        String block = c.request.optString("block");
        if (uid.isEmpty() || !(block.equals("1") || block.equals("0")) || uid.equals(c.uid)) {
            return new AppApi.Answer(400, "blockedUserUid and block 0/1 required", null);
        }
        state.appData.setBlocked(c.uid, uid, block.equals("1"));
        return AppApi.Answer.ok(null);
    }

    // ---- contacts and friends ----

    AppApi.Answer friendAdd(AppApi.Call c, boolean withContact) throws JSONException {
        List<String> targets = targets(c.request);
        if (targets == null) {
            return new AppApi.Answer(400, "mid_list or uid_list required", null);
        }
        boolean contactAdd = c.request.has("source");
        int source = contactAdd ? ExploreApi.intOf(c.request, "source", -1) : SOURCE_ADD_FRIEND;
        JSONArray data = new JSONArray();
        for (String to : targets) {
            if (to.equals(c.uid)) {
                continue;
            }
            if (contactAdd || withContact) {
                AppData.Link contact = state.appData.linkFor(AppData.CONTACT, c.uid, to);
                if (contact.status != 1 || contact.source < source) {
                    contact.status = 1;
                    contact.source = Math.max(contact.source, source);
                    touch(state, AppData.CONTACT, contact);
                }
            }
            if (!contactAdd) {
                AppData.Link friend = state.appData.linkFor(AppData.FRIEND, c.uid, to);
                if (friend.status != 1) {
                    friend.status = 1;
                    touch(state, AppData.FRIEND, friend);
                }
            }
            String kind = contactAdd ? AppData.CONTACT : AppData.FRIEND;
            data.put(item(state, kind, state.appData.link(kind, c.uid, to), c.uid, null));
        }
        return AppApi.Answer.ok(new JSONObject().put("data", data));
    }

    /** Ends the friendship to_mid / to_uid names; the contact stays (is_contact "true"). */
    AppApi.Answer friendDelete(AppApi.Call c) throws JSONException {
        String to = Users.target(state, c.request);
        if (to == null) {
            return new AppApi.Answer(400, "unknown user", null);
        }
        AppData.Link friend = state.appData.linkFor(AppData.FRIEND, c.uid, to);
        if (friend.status != 0 || friend.seq == 0) {
            friend.status = 0;
            touch(state, AppData.FRIEND, friend);
        }
        if ("true".equals(c.request.optString("is_contact"))) {
            AppData.Link contact = state.appData.linkFor(AppData.CONTACT, c.uid, to);
            if (contact.status != 1) {
                contact.status = 1;
                contact.source = Math.max(contact.source, SOURCE_ADD_FRIEND);
                touch(state, AppData.CONTACT, contact);
            }
        }
        return AppApi.Answer.ok(new JSONObject().put("data", new JSONArray().put(item(state, AppData.FRIEND, friend, c.uid, null))));
    }

    /** The uids of mid_list (main ids) or uid_list; null when neither is sent. */
    private List<String> targets(JSONObject request) {
        List<String> list = new ArrayList<String>();
        JSONArray mids = request.optJSONArray("mid_list");
        JSONArray uids = request.optJSONArray("uid_list");
        if (mids != null) {
            for (int i = 0; i < mids.length(); i++) {
                String uid = Users.uidOfMid(state, mids.optString(i));
                if (uid != null) {
                    list.add(uid);
                }
            }
        } else if (uids != null) {
            for (int i = 0; i < uids.length(); i++) {
                String uid = uids.optString(i);
                if (!uid.isEmpty() && (state.igUser(uid) != null || state.hasAppUser(uid))) {
                    list.add(uid);
                }
            }
        } else {
            return null;
        }
        return list;
    }

    // ---- the delta-sync lists ----

    AppApi.Answer list(AppApi.Call c, String kind, boolean active) throws JSONException {
        long from;
        long to;
        try {
            from = Long.parseLong(c.request.optString("from_seq_id"));
            to = Long.parseLong(c.request.optString("to_seq_id"));
        } catch (NumberFormatException e) {
            return new AppApi.Answer(400, "from_seq_id and to_seq_id required", null);
        }
        List<AppData.Link> box = active ? state.appData.active(kind, c.uid) : state.appData.passive(kind, c.uid);
        List<AppData.Link> inRange = new ArrayList<AppData.Link>();
        for (AppData.Link l : box) {
            if (l.seq > to && l.seq < from) {
                inRange.add(l);
            }
        }
        Collections.sort(inRange, new Comparator<AppData.Link>() {
            public int compare(AppData.Link a, AppData.Link b) {
                return Long.compare(b.seq, a.seq);
            }
        });
        JSONArray attrs = c.request.optJSONArray("attrs");
        JSONArray data = new JSONArray();
        for (int i = 0; i < inRange.size() && i < PAGE; i++) {
            data.put(item(state, kind, inRange.get(i), c.uid, attrs));
        }
        long next = inRange.size() > PAGE ? inRange.get(PAGE - 1).seq : 0;
        return AppApi.Answer.ok(new JSONObject().put("data", data).put("next_seq_id", next));
    }

    // ---- shared with LikeApi ----

    /**
     * After a change to the link: a new seq id and u_time, both boxes' sync ids moved to it, and for a
     * new like or contact a push ({InstameAction like|contact, mid, sync_id}) queued for the other user.
     */
    static void touch(State state, String kind, AppData.Link link) throws JSONException {
        link.seq = state.appData.newSeq();
        link.uTime = System.currentTimeMillis();
        state.rboxSyncIds(link.from).put(kind + "_active_sync_id", link.seq);
        state.rboxSyncIds(link.to).put(kind + "_passive_sync_id", link.seq);
        String mid = Users.midOfUid(state, link.to);
        if (link.status == 1 && mid != null && !kind.equals(AppData.FRIEND) && !state.appData.isBlocked(link.to, link.from)) {
            JSONObject aps = new JSONObject();
            if (kind.equals(AppData.LIKE)) {
                aps.put("alert", "@" + Users.username(state, link.from) + " liked you");
            }
            JSONObject bundle = new JSONObject().put("aps", aps).put("InstameAction", kind).put("mid", mid)
                    .put("sync_id", String.valueOf(link.seq));
            state.appData.addPush(new AppData.Push(link.to, link.from, kind, bundle));
        }
    }

    /** RelationType seen by owner: 2 friend, 1 contact, 0 neither. */
    static int relationType(State state, String owner, String other) {
        AppData.Link friend = state.appData.link(AppData.FRIEND, owner, other);
        if (friend != null && friend.status == 1) {
            return 2;
        }
        AppData.Link contact = state.appData.link(AppData.CONTACT, owner, other);
        return contact != null && contact.status == 1 ? 1 : 0;
    }

    /** A box item as the owner sees it: the other user's ids and attrs, and the link's state. */
    static JSONObject item(State state, String kind, AppData.Link link, String owner, JSONArray attrs) throws JSONException {
        String other = link.from.equals(owner) ? link.to : link.from;
        JSONObject o = new JSONObject();
        o.put("seq_id", link.seq);
        String mid = Users.midOfUid(state, other);
        if (mid != null) {
            o.put("mid", mid);
        }
        o.put("uid", other);
        o.put("status", link.status);
        o.put("u_time", link.uTime);
        if (kind.equals(AppData.LIKE)) {
            o.put("contribute", link.contribute);
        } else {
            AppData.Link contact = kind.equals(AppData.CONTACT) ? link : state.appData.link(AppData.CONTACT, owner, other);
            o.put("type", relationType(state, owner, other));
            o.put("contact_status", contact == null ? 0 : contact.status);
            if (contact != null && contact.source != -1) {
                o.put("contact_source", contact.source);
            }
        }
        o.put("attrs", Users.attributes(state, other, attrs == null ? new JSONArray()
                .put("username").put("f_name").put("profile_picture").put("sign") : attrs));
        return o;
    }
}
