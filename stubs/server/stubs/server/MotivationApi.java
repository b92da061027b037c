// Stand-in for the app server's motivation endpoints (ApiEndpoints motivation/getfollowers,
// motivation/credits/free, motivation/dailycheckin). getfollowers keeps the active_days the app reports.
// credits/free (action "download_app") rewards each target app once per user, and only apps the served
// remote config offers (SidebarPromote[].PromoteApp[] AppID, DownloadCredits); it answers the balance.
// dailycheckin grants credits once per calendar day (server time zone): FreeCredits.CheckInFirstDayCredits
// (10) on a first or broken streak, CheckInAddCredits (5) more for each day in a row up to a week; a
// second call the same day is refused (400). It answers credits (balance), this_checkin, next_checkin.
// Credits are the main account's (State.MainAccount.credits, what user/query "credits" answers).
package stubs.server;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;

public class MotivationApi {

    /** Longest streak that still raises the check-in amount. */
    public static final int STREAK_CAP = 7;

    private final State state;

    MotivationApi(State state) {
        this.state = state;
    }

    public static void register(StubServer server) {
        final MotivationApi api = new MotivationApi(server.state);
        server.appApi.register("motivation/getfollowers", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.activeDays(c);
            }
        });
        server.appApi.register("motivation/credits/free", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.freeCredits(c);
            }
        });
        server.appApi.register("motivation/dailycheckin", new AppApi.Endpoint() {
            public AppApi.Answer call(AppApi.Call c) throws JSONException {
                return api.checkIn(c);
            }
        });
    }

    AppApi.Answer activeDays(AppApi.Call c) throws JSONException {
        int days = ExploreApi.intOf(c.request, "active_days", -1);
        if (days < 0) {
            return new AppApi.Answer(400, "active_days required", null);
        }
        state.appData.setActiveDays(c.uid, days);
        return AppApi.Answer.ok(null);
    }

    AppApi.Answer freeCredits(AppApi.Call c) throws JSONException {
        JSONArray apps = c.request.optJSONArray("target_apps");
        if (!"download_app".equals(c.request.optString("action")) || apps == null) {
            return new AppApi.Answer(400, "action download_app and target_apps required", null);
        }
        for (int i = 0; i < apps.length(); i++) {
            int reward = offeredReward(apps.optString(i));
            if (reward > 0 && state.appData.markRewarded(c.uid, apps.optString(i))) {
                c.main.credits += reward;
            }
        }
        return AppApi.Answer.ok(new JSONObject().put("credits", c.main.credits));
    }

    /** DownloadCredits (default 10) of the app in the remote config's SidebarPromote, or 0 when not offered. */
    static int offeredReward(String appId) {
        for (NSObject group : AppData.configArray("SidebarPromote")) {
            NSObject apps = group instanceof NSDictionary ? ((NSDictionary) group).objectForKey("PromoteApp") : null;
            if (!(apps instanceof NSArray)) {
                continue;
            }
            for (NSObject app : ((NSArray) apps).getArray()) {
                if (app instanceof NSDictionary && appId.equals(String.valueOf(((NSDictionary) app).objectForKey("AppID")))) {
                    NSObject credits = ((NSDictionary) app).objectForKey("DownloadCredits");
                    return credits == null ? 10 : Integer.parseInt(credits.toString());
                }
            }
        }
        return 0;
    }

    AppApi.Answer checkIn(AppApi.Call c) throws JSONException {
        long today = LocalDate.now(ZoneId.systemDefault()).toEpochDay();
        long[] last = state.appData.lastCheckIn(c.uid);
        if (last != null && last[0] == today) {
            return new AppApi.Answer(400, "already checked in today", null);
        }
        long streak = last != null && last[0] == today - 1 ? last[1] + 1 : 1;
        int amount = amountFor(streak);
        state.appData.setCheckIn(c.uid, today, streak);
        c.main.credits += amount;
        return AppApi.Answer.ok(new JSONObject().put("credits", c.main.credits).put("this_checkin", amount)
                .put("next_checkin", amountFor(streak + 1)));
    }

    static int amountFor(long streak) {
        int first = AppData.configInt("FreeCredits", "CheckInFirstDayCredits", 10);
        int add = AppData.configInt("FreeCredits", "CheckInAddCredits", 5);
        return first + add * (int) (Math.min(streak, STREAK_CAP) - 1);
    }
}
