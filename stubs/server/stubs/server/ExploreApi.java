// Stand-in for the app server's explore lists (ApiEndpoints explore/u3/nearby, u3/recentlyonline,
// u3/popular), answered from the stored user records: nearby = users with a stored location sorted by
// distance from the sent loc ([lng, lat]) and paged by count/skipCount; recently online = users with a
// stored location, most recently active first; popular = every user, most followers first. Each list
// leaves out the caller and users either side has blocked, and honours filter.gender ("m"/"f"; "a" = all).
// Replies users[] of user objects (Users.userObject).
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExploreApi {

    private final State state;

    ExploreApi(State state) {
        this.state = state;
    }

    /** Serves the three lists through the app API. */
    public static void register(StubServer server) {
        final ExploreApi api = new ExploreApi(server.state);
        server.appApi.register("explore/u3/nearby", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.nearby(c);
            }
        });
        server.appApi.register("explore/u3/recentlyonline", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.recentlyOnline(c);
            }
        });
        server.appApi.register("explore/u3/popular", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.popular(c);
            }
        });
    }

    AppApi.Answer nearby(AppApi.Call c) throws JSONException {
        final double[] at = loc(c.request);
        if (at == null) {
            return new AppApi.Answer(400, "no loc", null);
        }
        List<String> uids = candidates(c, true);
        Collections.sort(uids, new Comparator<String>() {
            public int compare(String a, String b) {
                return Double.compare(distance(at, a), distance(at, b));
            }
        });
        return page(uids, intOf(c.request, "skipCount", 0), intOf(c.request, "count", 80));
    }

    AppApi.Answer recentlyOnline(AppApi.Call c) throws JSONException {
        if (loc(c.request) == null) {
            return new AppApi.Answer(400, "no loc", null);
        }
        List<String> uids = candidates(c, true);
        Collections.sort(uids, new Comparator<String>() {
            public int compare(String a, String b) {
                return Long.compare(Users.storedTime(state, b, "lastActiveTime"), Users.storedTime(state, a, "lastActiveTime"));
            }
        });
        return page(uids, 0, intOf(c.request, "count", 9));
    }

    AppApi.Answer popular(AppApi.Call c) throws JSONException {
        List<String> uids = candidates(c, false);
        final Map<String, Integer> followers = new HashMap<String, Integer>();
        for (String uid : uids) {
            followers.put(uid, Users.attributes(state, uid).optInt("followed_by", 0));
        }
        Collections.sort(uids, new Comparator<String>() {
            public int compare(String a, String b) {
                return Integer.compare(followers.get(b), followers.get(a));
            }
        });
        return page(uids, 0, intOf(c.request, "count", 80));
    }

    /** The users a list may show the caller: not the caller, no block either way, the gender asked for. */
    private List<String> candidates(AppApi.Call c, boolean withLocation) {
        JSONObject filter = c.request.optJSONObject("filter");
        String gender = filter == null ? "a" : filter.optString("gender", "a");
        List<String> list = new ArrayList<String>();
        for (String uid : state.appUserIds()) {
            JSONObject u = state.appUser(uid);
            if (uid.equals(c.uid) || Users.blockedEitherWay(state, c.uid, uid) || Users.midOfUid(state, uid) == null) {
                continue;
            }
            if (withLocation && !(u.has("lat") && u.has("lng"))) {
                continue;
            }
            if (!gender.equalsIgnoreCase("a") && !gender.isEmpty() && !gender.equalsIgnoreCase(u.optString("gender"))) {
                continue;
            }
            list.add(uid);
        }
        return list;
    }

    private AppApi.Answer page(List<String> uids, int skip, int count) throws JSONException {
        JSONArray users = new JSONArray();
        for (int i = Math.max(skip, 0); i < uids.size() && users.length() < count; i++) {
            users.put(Users.userObject(state, uids.get(i)));
        }
        return AppApi.Answer.ok(new JSONObject().put("users", users));
    }

    private double distance(double[] at, String uid) {
        JSONObject u = state.appUser(uid);
        return AppApi.distanceKm(at[0], at[1], u.optDouble("lat"), u.optDouble("lng"));
    }

    /** {lat, lng} from loc [lng, lat], or null. */
    static double[] loc(JSONObject request) {
        JSONArray loc = request.optJSONArray("loc");
        if (loc == null || loc.length() < 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(loc.getString(1)), Double.parseDouble(loc.getString(0))};
        } catch (Exception e) {
            return null;
        }
    }

    static int intOf(JSONObject request, String key, int def) {
        try {
            return Integer.parseInt(request.optString(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
