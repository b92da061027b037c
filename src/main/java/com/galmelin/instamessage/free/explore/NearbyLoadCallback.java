/*
 * Turns the reply to a nearby-users request into at most eight UserProfiles with their distance
 * from the query location, then reports the result to the listener. Both outcomes clear the
 * loader's pendingTask, and the listener is called without a null check, so it must be given.
 * Server errors and successful loads are logged under the same analytics event, with a "Result"
 * value.
 */
package com.galmelin.instamessage.free.explore;

import android.location.Location;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.MediaCacheDatabase;
import com.galmelin.instamessage.free.api.ApiRequest;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.network.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class NearbyLoadCallback implements ResponseListener {
    private final NearbyListener listener;
    /**
     * Query location, kept so each user's distance is measured from the point that was searched.
     */
    private final Location location;
    final NearbyLoader2 loader;

    NearbyLoadCallback(NearbyLoader2 loader, NearbyListener listener, Location loc) {
        this.loader = loader;
        this.listener = listener;
        this.location = loc;
    }

    /**
     * The server's error message becomes the logged "Result" value.
     */
    public void onFail(int errorCode, boolean validJsonResult, String errorMsg) {
        this.loader.pendingTask = null;
        this.listener.onFailure();
        Map<String, String> map = new HashMap();
        map.put("Result", errorMsg);
        AnalyticsAgent.getInstance().logEvent("LBSView_Refresh_RecentOnline", map);
    }

    public void onSuccess(Object responseObject) {
        // Cleared first so isRunning reports false while the listener runs.
        this.loader.pendingTask = null;
        JSONObject response = (JSONObject) responseObject;
        if (ApiRequest.isSuccessResponse(response)) {
            JSONArray usersJson = response.optJSONArray("users");
            if (usersJson == null) {
                this.listener.onFailure();
                return;
            }
            ArrayList<UserProfile> users = new ArrayList<>();
            // Stops once eight profiles are accepted, even though the loader asks for nine;
            // rejected or malformed entries do not count toward the eight.
            for (int i = 0; i < usersJson.length() && users.size() < 8; i++) {
                JSONObject json = usersJson.optJSONObject(i);
                if (json != null) {
                    UserProfile profile = new UserProfile();
                    profile.isFriend = true;
                    profile.parseFromJson(json);
                    // Profiles without a uid, or belonging to the signed-in account, are dropped.
                    if (!TextUtils.isEmpty(profile.attributes.uid) && !TextUtils.equals(AccountManager.getInstagramId(), profile.attributes.uid)) {
                        float[] f = new float[3];
                        // distanceBetween puts the distance in metres in f[0]; for example 2500 m
                        // is stored as 2.5 km.
                        Location.distanceBetween(this.location.getLatitude(), this.location.getLongitude(), profile.latitude, profile.longitude, f);
                        profile.distance = ((double) f[0]) / 1000.0d;
                        profile.displayState = MediaCacheDatabase.getInstance().hasNewMedia(profile) ? DisplayState.SHOW : DisplayState.NOTSHOW;
                        users.add(profile);
                    }
                }
            }
            this.listener.onSuccess(users);
            Map<String, String> map = new HashMap();
            map.put("Result", "Success");
            map.put("PeopleCount", String.valueOf(users.size()));
            AnalyticsAgent.getInstance().logEvent("LBSView_Refresh_RecentOnline", map);
            return;
        }
        // A reply not marked successful fails without an analytics event.
        this.listener.onFailure();
    }
}
