// Stand-in for the app server's own records beyond the user records (held in memory as State.appData):
// message ids, block lists, reports, the push notifications it would send (kept as records a test can
// read instead of being delivered), notification taps, the relation boxes (likes, contacts, friends)
// with the sequence ids the app's inbox delta sync pages by, invites, check-ins, free-credit rewards,
// the purchase verifications it refused, and the small table of places the geocode stand-in knows.
// Filled by the endpoint classes (MessageApi, RelationApi, LikeApi, InviteApi, MotivationApi, StoreApi,
// GeocodeService); a test may read or prepare each part through the methods below.
package stubs.server;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppData {

    /** One directed relation (from → to) in one box kind: a like, a contact or a friend. */
    public static class Link {
        public final String from;
        public final String to;
        /** 1 = created, 0 = removed (ContactAction) */
        public int status;
        /** like weight: 1 for a like, +10 for each Like+ (likes only) */
        public int contribute;
        /** ContactSource code of a contact (contacts only) */
        public int source = -1;
        /** ms */
        public long uTime;
        /** the sequence id of the last change; the item's seq_id in both the active and the passive box */
        public long seq;

        Link(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    /** A push the server would have sent to a device: the target and the bundle the app's push intake reads. */
    public static class Push {
        public final String toUid;
        public final String fromUid;
        /** InstameAction of the bundle (message, like, contact, Follow_User, Like_Photo …) */
        public final String action;
        /** the push's key/value pairs ("aps" as a JSON object; as a Bundle extra it is its string form) */
        public final JSONObject bundle;
        public final long time;

        Push(String toUid, String fromUid, String action, JSONObject bundle) {
            this.toUid = toUid;
            this.fromUid = fromUid;
            this.action = action;
            this.bundle = bundle;
            this.time = System.currentTimeMillis();
        }
    }

    /** A report, a notification tap, a purchase check …: who sent it, what, when. */
    public static class Record {
        public final String uid;
        public final JSONObject fields;
        public final long time;

        Record(String uid, JSONObject fields) {
            this.uid = uid;
            this.fields = fields;
            this.time = System.currentTimeMillis();
        }
    }

    /** A place the geocode stand-in can name. */
    public static class Place {
        public final double lat;
        public final double lng;
        public final String subLocality;
        public final String city;
        public final String state;
        public final String country;
        public final String countryCode;

        public Place(double lat, double lng, String subLocality, String city, String state, String country, String countryCode) {
            this.lat = lat;
            this.lng = lng;
            this.subLocality = subLocality;
            this.city = city;
            this.state = state;
            this.country = country;
            this.countryCode = countryCode;
        }
    }

    public static final String LIKE = "like";
    public static final String CONTACT = "contact";
    public static final String FRIEND = "friend";

    private long nextMsgId = 1;
    private long nextSeq = 1;
    /** kind -> from uid -> to uid -> link */
    private final Map<String, Map<String, Map<String, Link>>> links = new HashMap<String, Map<String, Map<String, Link>>>();
    /** blocker uid -> blocked uids, in the order they were blocked */
    private final Map<String, LinkedHashSet<String>> blocks = new HashMap<String, LinkedHashSet<String>>();
    /** inviter uid -> invitee uid -> last invite time (ms) */
    private final Map<String, Map<String, Long>> invites = new HashMap<String, Map<String, Long>>();
    /** uid -> day of the last check-in (days since the epoch, server zone) and the streak length */
    private final Map<String, long[]> checkIns = new HashMap<String, long[]>();
    /** uid -> app ids whose download was rewarded */
    private final Map<String, Set<String>> rewardedApps = new HashMap<String, Set<String>>();
    /** uid -> active days reported by motivation/getfollowers */
    private final Map<String, Integer> activeDays = new HashMap<String, Integer>();

    private final List<Push> pushes = new ArrayList<Push>();
    private final List<Record> reports = new ArrayList<Record>();
    private final List<Record> taps = new ArrayList<Record>();
    private final List<Record> inviteRecords = new ArrayList<Record>();
    private final List<Record> purchaseChecks = new ArrayList<Record>();
    private final List<Place> places = new ArrayList<Place>();

    public AppData() {
        // a few cities the geocode stand-in knows besides the cities users stored
        places.add(new Place(37.7793, -122.4193, "Civic Center", "San Francisco", "California", "United States", "US"));
        places.add(new Place(51.5072, -0.1276, "Westminster", "London", "England", "United Kingdom", "GB"));
        places.add(new Place(35.6895, 139.6917, "Shinjuku", "Tokyo", "Tokyo", "Japan", "JP"));
    }

    // ---- ids ----

    synchronized long newMsgId() {
        return nextMsgId++;
    }

    synchronized long newSeq() {
        return nextSeq++;
    }

    // ---- relation boxes ----

    /** The link from → to of the kind (LIKE, CONTACT, FRIEND), or null. */
    public synchronized Link link(String kind, String from, String to) {
        Map<String, Link> m = outgoing(kind, from, false);
        return m == null ? null : m.get(to);
    }

    /** The link, created (status 0) when missing. */
    synchronized Link linkFor(String kind, String from, String to) {
        Map<String, Link> m = outgoing(kind, from, true);
        Link l = m.get(to);
        if (l == null) {
            l = new Link(from, to);
            l.status = 0;
            m.put(to, l);
        }
        return l;
    }

    /** Every link of the kind from the user (the active box). */
    public synchronized List<Link> active(String kind, String from) {
        Map<String, Link> m = outgoing(kind, from, false);
        return m == null ? new ArrayList<Link>() : new ArrayList<Link>(m.values());
    }

    /** Every link of the kind to the user (the passive box). */
    public synchronized List<Link> passive(String kind, String to) {
        List<Link> list = new ArrayList<Link>();
        Map<String, Map<String, Link>> byFrom = links.get(kind);
        if (byFrom != null) {
            for (Map<String, Link> m : byFrom.values()) {
                Link l = m.get(to);
                if (l != null) {
                    list.add(l);
                }
            }
        }
        return list;
    }

    private Map<String, Link> outgoing(String kind, String from, boolean create) {
        Map<String, Map<String, Link>> byFrom = links.get(kind);
        if (byFrom == null) {
            if (!create) {
                return null;
            }
            byFrom = new HashMap<String, Map<String, Link>>();
            links.put(kind, byFrom);
        }
        Map<String, Link> m = byFrom.get(from);
        if (m == null && create) {
            m = new LinkedHashMap<String, Link>();
            byFrom.put(from, m);
        }
        return m;
    }

    // ---- blocks ----

    /** Whether blocker has blocked uid. */
    public synchronized boolean isBlocked(String blocker, String uid) {
        Set<String> s = blocks.get(blocker);
        return s != null && s.contains(uid);
    }

    /** The users blocker has blocked, in the order they were blocked. */
    public synchronized List<String> blocked(String blocker) {
        Set<String> s = blocks.get(blocker);
        return s == null ? new ArrayList<String>() : new ArrayList<String>(s);
    }

    public synchronized void setBlocked(String blocker, String uid, boolean block) {
        LinkedHashSet<String> s = blocks.get(blocker);
        if (s == null) {
            s = new LinkedHashSet<String>();
            blocks.put(blocker, s);
        }
        if (block) {
            s.add(uid);
        } else {
            s.remove(uid);
        }
    }

    // ---- invites ----

    /** When inviter last invited invitee (ms), or 0. */
    public synchronized long lastInvited(String inviter, String invitee) {
        Map<String, Long> m = invites.get(inviter);
        Long t = m == null ? null : m.get(invitee);
        return t == null ? 0 : t;
    }

    public synchronized void setInvited(String inviter, String invitee, long time) {
        Map<String, Long> m = invites.get(inviter);
        if (m == null) {
            m = new HashMap<String, Long>();
            invites.put(inviter, m);
        }
        m.put(invitee, time);
    }

    // ---- check-ins, rewards, active days ----

    /** {day of the last check-in (days since the epoch), streak}, or null. */
    public synchronized long[] lastCheckIn(String uid) {
        long[] v = checkIns.get(uid);
        return v == null ? null : v.clone();
    }

    synchronized void setCheckIn(String uid, long day, long streak) {
        checkIns.put(uid, new long[]{day, streak});
    }

    /** Marks the app's download rewarded for uid; false when it already was. */
    synchronized boolean markRewarded(String uid, String appId) {
        Set<String> s = rewardedApps.get(uid);
        if (s == null) {
            s = new LinkedHashSet<String>();
            rewardedApps.put(uid, s);
        }
        return s.add(appId);
    }

    public synchronized Set<String> rewardedApps(String uid) {
        Set<String> s = rewardedApps.get(uid);
        return s == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(s);
    }

    /** The active days uid last reported (motivation/getfollowers), or null. */
    public synchronized Integer activeDays(String uid) {
        return activeDays.get(uid);
    }

    synchronized void setActiveDays(String uid, int days) {
        activeDays.put(uid, days);
    }

    // ---- records ----

    synchronized void addPush(Push p) {
        pushes.add(p);
    }

    /** Every push queued so far, oldest first. */
    public synchronized List<Push> pushes() {
        return new ArrayList<Push>(pushes);
    }

    /** The pushes queued for uid, oldest first. */
    public synchronized List<Push> pushesTo(String uid) {
        List<Push> list = new ArrayList<Push>();
        for (Push p : pushes) {
            if (p.toUid.equals(uid)) {
                list.add(p);
            }
        }
        return list;
    }

    synchronized void addReport(Record r) {
        reports.add(r);
    }

    /** report/user calls: uid = reporter; fields to_uid, reason, messages. */
    public synchronized List<Record> reports() {
        return new ArrayList<Record>(reports);
    }

    synchronized void addTap(Record r) {
        taps.add(r);
    }

    /** notification/tap calls: uid = the user; fields push_type. */
    public synchronized List<Record> taps() {
        return new ArrayList<Record>(taps);
    }

    synchronized void addInviteRecord(Record r) {
        inviteRecords.add(r);
    }

    /** invite/update calls: uid = inviter; fields invitee_uids, actions. */
    public synchronized List<Record> inviteRecords() {
        return new ArrayList<Record>(inviteRecords);
    }

    synchronized void addPurchaseCheck(Record r) {
        purchaseChecks.add(r);
    }

    /** Purchase verifications (credits/common/buy, iap/v1/buy) and their answers; uid = the account sent. */
    public synchronized List<Record> purchaseChecks() {
        return new ArrayList<Record>(purchaseChecks);
    }

    // ---- places ----

    public synchronized void addPlace(Place p) {
        places.add(p);
    }

    public synchronized List<Place> places() {
        return new ArrayList<Place>(places);
    }

    // ---- the remote config the app also reads (prices, credit amounts) ----

    /** An integer under Data[/dict]/key of the served remote config, or def when absent. */
    static int configInt(String dict, String key, int def) {
        try {
            NSObject v = configValue(dict, key);
            return v instanceof NSNumber ? ((NSNumber) v).intValue() : v == null ? def : Integer.parseInt(v.toJavaObject().toString());
        } catch (Exception e) {
            return def;
        }
    }

    /** The value under Data[/dict]/key of the served remote config, or null. */
    static NSObject configValue(String dict, String key) throws Exception {
        NSDictionary root = (NSDictionary) PropertyListParser.parse(RemoteConfig.plist());
        NSDictionary data = (NSDictionary) root.objectForKey("Data");
        if (data != null && dict != null) {
            NSObject d = data.objectForKey(dict);
            data = d instanceof NSDictionary ? (NSDictionary) d : null;
        }
        return data == null ? null : data.objectForKey(key);
    }

    /** An array under Data/key of the served remote config (empty when absent). */
    static NSObject[] configArray(String key) {
        try {
            NSObject v = configValue(null, key);
            return v instanceof NSArray ? ((NSArray) v).getArray() : new NSObject[0];
        } catch (Exception e) {
            return new NSObject[0];
        }
    }
}
