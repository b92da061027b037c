/*
 * Shows two groups of users on an explore page, built from the device location: group 0 holds
 * recent-online users and group 1 holds paged nearby users. beginLocation gets a fix, falling back
 * to a recent last-known one, and hands it to updateLocation. When a refresh is pending,
 * updateLocation queries both groups. When the fix has moved or aged past remote-configured limits
 * and location is not hidden, it reverse-geocodes the fix and uploads location plus city to the
 * server, then saves the fix as the baseline. Each nearby page reserves null slots, fetches
 * missing profile details per user, and fills the slots in request order. The cityInfoRequest slot
 * is shared by the geocode, upload and fallback requests, and a one-shot timer re-runs locating
 * every refresh interval.
 */
package com.galmelin.instamessage.free.explore;

import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.data.cache.UserDatabase;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.api.InstagramApi;
import com.tormerio.util.Logger;
import com.galmelin.instamessage.free.base.ListScreen;
import com.galmelin.instamessage.free.settings.HideLocationSetting;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.Logger;
import com.tormerio.util.NetworkUtils;
import com.eltevia.events.Callback;
import com.eltevia.events.MainApplication;
import com.eltevia.events.ThresholdTask;
import com.eltevia.location.LocationCallback;
import com.eltevia.location.LocationProvider;
import com.eltevia.navigation.PanelState;
import com.eltevia.network.NetworkRequest;
import com.eltevia.network.ResponseListener;
import com.eltevia.util.RepeatTimer;
import com.eltevia.view.listview.LoadState;
import com.eltevia.view.listview.MoreDataChecker;
import com.eltevia.view.listview.MultiColumnList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbySection extends ExploreListPage {
    /**
     * Page index handed to loadPage; requestUserInfo raises it to one past the loader index of the
     * latest requested user, and refresh, pause and reloadAll reset it to 0.
     */
    int pageOffset = 0;
    /**
     * Single slot shared by the geocode request, the nearby upload and getLocationAndCity; each
     * listener nulls it when done, so a non-null value means a request is in flight.
     */
    NetworkRequest cityInfoRequest;
    LocationProvider locationProvider;
    /**
     * Set by refreshData; the next accepted fix then calls updateLocation with showPanel true, and
     * requestData clears it again.
     */
    boolean pendingLocationRefresh;
    /**
     * Set when a fix moved or aged past the limits; refreshIfNeeded then re-queries with the
     * newest fix, and pause and reloadAll clear it.
     */
    private boolean needsReload = false;
    /**
     * True while a batch of nearby placeholder slots is still being filled; tryLoadMore won't load
     * another page until the last slot is set.
     */
    private boolean bCalculatingUser = false;
    /**
     * Location the two lists were last queried with; it stays null until a fix arrives with a
     * refresh pending or needsReload is handled.
     */
    private Location lastRequestLocation;
    private ListScreen locationFailedView;
    private RepeatTimer locationTimer;
    /**
     * Latest accepted fix, returned by getLastLocation and cleared by reloadAll.
     */
    private Location currentLocation = null;
    private boolean locationFailed = false;

    /**
     * Cancels first so at most one timer is pending; the interval is in seconds, so the default
     * 1800 gives a 1,800,000 ms (30 minute) delay.
     */
    private void scheduleLocationRefresh() {
        cancelLocationRefresh();
        locationTimer = RepeatTimer.scheduleOnceAfter(new Runnable() {
            @Override
            public void run() {
                beginLocation();
            }
        }, getRefreshInterval() * 1000);
    }

    private void cancelLocationRefresh() {
        if (locationTimer != null) {
            locationTimer.stop();

            locationTimer = null;
        }
    }

    /**
     * Creates a provider only when none is running, so calls made while locating do nothing more;
     * the timer is cancelled while locating and re-armed by updateLocation.
     */
    final void beginLocation() {
        if (pendingLocationRefresh) {
            onShow();
        }

        Logger.log("location", "beginLocation");

        if (null == locationProvider) {
            cancelLocationRefresh();

            locationProvider = new LocationProvider(host.getContext());

            FlurryReporter.endEvent("LocationService_isOn");
            locationProvider.startLocating(new LocationCallback() {
                @Override
                public void onLocationChanged(Location location) {
                    Logger.log("location", "onLocationSuccess");
                    // A null fix or coordinates out of range go down the error path, which
                    // releases the provider and tries the last known fix.
                    if (null != location && isValidLocation(location)) {
                        updateLocation(location, pendingLocationRefresh);
                        // Releasing and nulling the provider lets the next beginLocation start a
                        // new one.
                        locationProvider.release();
                        locationProvider = null;
                        if (HideLocationSetting.isHideLocation()) {
                            FlurryReporter.endEvent("LocationServicesOn_HideLocationStatus");
                        }
                        FlurryReporter.endEvent("LocationService_Success");
                    } else {
                        onLocationError("");
                    }
                }

                @Override
                public void onLocationError(String reason) {
                    Logger.log("location", "onLocationFailed " + reason);
                    locationProvider.release();
                    Location lastKnownLocation = locationProvider.getLastKnownLocation();

                    locationProvider = null;

                    // With the default 1800 s interval, a last-known fix 20 minutes old is used
                    // and one 40 minutes old is not.
                    if (lastKnownLocation != null && isValidLocation(lastKnownLocation)
                            && System.currentTimeMillis() - lastKnownLocation.getTime() < getRefreshInterval() * 1000) {
                        Logger.log("location", "useLast lat=" + lastKnownLocation.getLatitude() + ", lng=" + lastKnownLocation.getLongitude());
                        updateLocation(lastKnownLocation, pendingLocationRefresh);
                    } else {
                        // reloadAll acts only when the list is empty; otherwise the current data
                        // stays on screen.
                        reloadAll();
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the last uploaded fix from login preferences. Missing keys give 0,0 with time 0. A
     * malformed latitude leaves all three values at zero, because the later reads are skipped.
     */
    private Location loadSavedLocation() {
        double latitude = 0, longitude = 0;
        long time = 0;
        SharedPreferences preferences = AccountManager.getLoginPreferences();
        try {
            latitude = Double.parseDouble(preferences.getString("last_updated_location_Latitude", "0"));
            longitude = Double.parseDouble(preferences.getString("last_updated_location_Longitude", "0"));
            time = preferences.getLong("last_updated_location_time", 0);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        Location savedLocation = new Location("Prefs");
        savedLocation.setLatitude(latitude);
        savedLocation.setLongitude(longitude);
        savedLocation.setTime(time);
        return savedLocation;
    }

    /**
     * Scans every group and returns the distance text of the first user whose uid matches, or
     * null; it backs the CALLABLE_NEARBY_DISTANCE callback.
     */
    private String getCityForUser(String userId) {
        for (int i = 0; i < adapter.getHeaderCount(); i++) {
            for (int j = 0; j < adapter.getGroupSize(i); j++) {
                UserProfile user = (UserProfile) adapter.getItem(i, j);
                if (user != null && (TextUtils.equals(userId, user.attributes.uid))) {
                    return user.getDistanceText();
                }
            }
        }

        return null;
    }

    /**
     * Reverse-geocodes the point. onResult gets the parsed names; onFinished is called on any
     * network or parse failure, so the caller always hears back exactly once.
     */
    private void requestCityInfo(double latitude, double longitude, final LbsOffCallback onfinished) {
        String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=true&language=en";
        Logger.log("location", url);
        cityInfoRequest = new NetworkRequest(url, new ResponseListener() {
            @Override
            public void onFail(int errorCode, boolean isConnectionFailure, String message) {
                Logger.log("nearby", "city info -> failed " + message);
                cityInfoRequest = null;

                // The callback runs before the analytics logging, so the upload goes ahead without
                // a city even when geocoding fails.
                onfinished.onFinished();
                HashMap<String, String> eventInfo = new HashMap<>();
                eventInfo.put("country", Locale.getDefault().getCountry());
                eventInfo.put("errorMsg", message);
                // A failure that is not a connection failure is logged with a timeout reason;
                // either way the reason also records whether the geocoding host is judged blocked.
                if (!isConnectionFailure) { //request google geo timeout
                    eventInfo.put("Reason", NetworkUtils.isGoogleBlocked() ? "isGoogleBlock_timeout" : "other_timeout");
                } else { //request google geo other failed
                    eventInfo.put("Reason", NetworkUtils.isGoogleBlocked() ? "isGoogleBlock" : "other");
                }
                AnalyticsAgent.getInstance().logEvent("GEOCode_Failed", eventInfo);
            }

            @Override
            public void onSuccess(Object result) {
                cityInfoRequest = null;
                String response = new String((byte[]) result);

                String subLocality = "", city = "", state = "", country = "", countryCode = "";

                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray jsonArray = json.getJSONArray("results");

                    // Country comes from the first component tagged country, scanning results in
                    // order. State, city and sublocality are chosen by majority across results.
                    JSONObject jsonAddressComponent = findComponent(jsonArray, "country");
                    if (null != jsonAddressComponent) {
                        country = jsonAddressComponent.getString("long_name");
                        countryCode = jsonAddressComponent.getString("short_name");
                    }

                    state = mostFrequentName(jsonArray, "administrative_area_level_1");

                    city = mostFrequentName(jsonArray, "locality");
                    // postal_town stands in for locality when no result names a locality.
                    if (TextUtils.isEmpty(city))
                        city = mostFrequentName(jsonArray, "postal_town");

                    subLocality = mostFrequentName(jsonArray, "sublocality");

                    onfinished.onResult(subLocality, city, state, country, countryCode);
                } catch (Exception e) {
                    // Any JSON problem, such as a missing results array, becomes a failure with
                    // code -1, so the upload proceeds with a null city.
                    onFail(-1, true, e.getMessage());
                }

            }

            // Matches on the quoted type inside the serialized types array. Because of the quotes,
            // "locality" does not match a component typed "sublocality".
            private JSONObject findComponent(JSONArray jsonArray, String component) throws JSONException {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjElem = jsonArray.getJSONObject(i);
                    JSONArray jsonAcArray = jsonObjElem.getJSONArray("address_components");
                    for (int j = 0; j < jsonAcArray.length(); j++) {
                        JSONObject jsonAddressComponent = jsonAcArray.getJSONObject(j);
                        String types = jsonAddressComponent.getString("types");
                        if (types.contains("\"" + component + "\"")) {
                            return jsonAddressComponent;
                        }
                    }
                }

                return null;
            }

            // Counts at most one matching component per result because of the break, then returns
            // the name with the highest count; results naming A, A and B give A. It returns ""
            // when nothing matches, and ties follow HashMap iteration order.
            private String mostFrequentName(JSONArray jsonArray, String component) throws JSONException {
                HashMap<String, Integer> nameCount = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjElem = jsonArray.getJSONObject(i);
                    JSONArray jsonAcArray = jsonObjElem.getJSONArray("address_components");
                    for (int j = 0; j < jsonAcArray.length(); j++) {
                        JSONObject jsonAddressComponent = jsonAcArray.getJSONObject(j);
                        String types = jsonAddressComponent.getString("types");
                        if (types.contains("\"" + component + "\"")) {
                            String name = jsonAddressComponent.getString("long_name");
                            Integer countO = nameCount.get(name);
                            int count = countO == null ? 0 : countO;
                            nameCount.put(name, ++count);
                            break;
                        }
                    }
                }

                int maxCount = 0;
                String maxCountName = "";
                for (Map.Entry<String, Integer> e : nameCount.entrySet()) {
                    int count = e.getValue();
                    if (count > maxCount) {
                        maxCount = count;
                        maxCountName = e.getKey();
                    }
                }
                return maxCountName;
            }

        });

        cityInfoRequest.setDelay(30 * 1000);
        cityInfoRequest.start();
    }

    /**
     * Counts incoming messages over the last 24 hours of server time and picks a style from remote
     * thresholds: 1 below the enter threshold, 0 above the exit threshold, otherwise -1. With
     * enter 5 and exit 20, a count of 3 gives 1, 25 gives 0, and 10 gives -1. When either key is
     * absent its default makes that comparison false, and with both absent the style is -1.
     */
    private void requestNearbyUsers(final Location location, final JSONObject cityJson) {

        int messageCount = UserDatabase.getInstance().countIncomingSince(AccountManager.getServerTime() - 24 * 60 * 60 * 1000);

        HashMap<String, String> eventInfo = new HashMap<>();
        eventInfo.put("MessageCount", String.valueOf(messageCount));

        int enterThreshold = RemoteConfigReader.getInt("RecentOnline", "MessageCountMaxForEnterDatabase", Integer.MIN_VALUE);
        int exitThreshold = RemoteConfigReader.getInt("RecentOnline", "MessageCountMinForExitDatabase", Integer.MAX_VALUE);

        int userStyle;

        if (messageCount < enterThreshold) {
            userStyle = 1;
            AnalyticsAgent.getInstance().logEvent("RecentOnline_Enter_Database_Condition", eventInfo);

        } else if (messageCount > exitThreshold) {
            userStyle = 0;
            AnalyticsAgent.getInstance().logEvent("RecentOnline_Exit_Database_Condition", eventInfo);

        } else {
            userStyle = -1;
        }

        Logger.debug("userstyle:" + userStyle + " jsonCity:" + cityJson);
        // On failure nothing is saved, so the old baseline stays and the next fix that passes the
        // checks sends the upload again.
        cityInfoRequest = ApiRequests.getNearbyUserAttributes(location.getLatitude(), location.getLongitude(), userStyle, cityJson, new ResponseListener() {
            @Override
            public void onFail(int errorCode, boolean isConnectionFailure, String message) {
                Logger.log("location", "update location and cityinfo to ihs failed");
                Logger.debug("userstyle:onConnectionFailed " + cityJson);
                cityInfoRequest = null;
            }

            @Override
            public void onSuccess(Object result) {
                cityInfoRequest = null;
                UserProfile userProfile = AccountManager.getProfile();
                // A null city, meaning geocoding failed, leaves the stored profile city unchanged
                // while the location is still saved.
                if (cityJson != null) {
                    if (userProfile.cityJson == null || (userProfile.cityJson != null && TextUtils.isEmpty(userProfile.cityJson.toString()))) {
                        FlurryReporter.logEvent("ProfileInfo_City_isAvailable", new HashMap<String, String>());

                    } else {
                        if (!cityJson.toString().equals(userProfile.cityJson.toString()))
                            FlurryReporter.logEvent("ProfileInfo_City_Changed", new HashMap<String, String>());
                    }

                    userProfile.cityJson = cityJson;
                    AccountManager.saveProfile(userProfile);
                }
                // The saved fix becomes the baseline for the next distance and age check in
                // updateLocation.
                saveLocation(location);
                Logger.debug("userstyle:onConnectionSuccess " + cityJson);
            }
        });

        if (cityInfoRequest != null)
            cityInfoRequest.start();
    }

    /**
     * Records the fix and removes the failure panel, and queries both lists when showPanel is set.
     * It then compares the fix to the saved baseline: more than distanceMinInterval metres away
     * (default 100), or at least one refresh interval newer, triggers a geocode and upload. For
     * example, a baseline 2 km away triggers the upload, while one 50 m away and 10 minutes older
     * does not.
     */
    private void updateLocation(final Location location, boolean showPanel) {
        Logger.log("location", "updateLocation: location did get");
        currentLocation = location;
        setLocationFailed(false);
        if (showPanel) {
            lastRequestLocation = currentLocation;
            requestData();
        }

        Location loadLocation = loadSavedLocation();
        int distanceLimit = RemoteConfigReader.getInt("distanceMinInterval", 100);
        // With no saved baseline the comparison is against 0,0 at time 0, so a first fix nearly
        // always counts as moved.
        if (loadLocation.distanceTo(location) > distanceLimit
                || (location != null && (location.getTime() - loadLocation.getTime() >= getRefreshInterval() * 1000))) {
            needsReload = true;

            if (!HideLocationSetting.isHideLocation()) {
                // Cancels whatever the shared slot holds before reusing it for the geocode
                // request.
                if (cityInfoRequest != null) {
                    cityInfoRequest.cancel();
                    cityInfoRequest = null;
                }

                // Returning here also skips scheduleLocationRefresh, so a destroyed page re-arms
                // no timer.
                if (host.getState() == PanelState.DESTROY) {
                    return;
                }
                Logger.log("getCity");
                requestCityInfo(location.getLatitude(), location.getLongitude(), new LbsOffCallback() {
                    @Override
                    public void onResult(final String subLocality, final String city, final String state, final String country, final String countryCode) {
                        JSONObject jsonCity = new JSONObject();
                        try {
                            jsonCity.put("SubLocality", subLocality);
                            jsonCity.put("City", city);
                            jsonCity.put("State", state);
                            jsonCity.put("Country", country);
                            jsonCity.put("CountryCode", countryCode);

                        } catch (Exception e) {
                        }
                        Logger.log("location", "update location and cityinfo to ihs: " + jsonCity);
                        Logger.log("getCity success:" + jsonCity);
                        requestNearbyUsers(location, jsonCity);
                    }

                    @Override
                    public void onFinished() {
                        Logger.log("getCity failed:");

                        requestNearbyUsers(location, null);

                    }
                });
            }

        }

        // Re-armed after every fix, so locating repeats each refresh interval.
        scheduleLocationRefresh();
    }

    /**
     * Marks the user's details as ready and flushes whatever can now be placed in order.
     */
    private void addPendingUser(UserProfile userProfile, ArrayList requestedUsers, ArrayList pendingUserIds) {
        pendingUserIds.add(userProfile.attributes.uid);
        fillNearbyUsers(requestedUsers, pendingUserIds);
    }

    /**
     * Drops the failed user and pulls the next queued user into its place, keeping the number of
     * requests in line with the slots. It flushes because the removal may have unblocked the head
     * of the list.
     */
    final void onUserInfoFailed(UserProfile userProfile, ArrayList userQ, ArrayList requestedUsers, ArrayList pendingUserIds) {
        Logger.log("nearby", "getUserInfoFailed failed: user=" + userProfile.attributes.username);
        requestedUsers.remove(userProfile);
        requestUserInfo(userQ, requestedUsers, pendingUserIds);
        fillNearbyUsers(requestedUsers, pendingUserIds);
    }

    /**
     * Replaces group 0 outright and clears its failed flag so no retry view shows, then loads
     * every item.
     */
    private void fillRecentOnline(ArrayList result) {
        sectionLoaded[0] = false;
        adapter.clearGroup(0);

        adapter.addItems(0, result);
        for (int ii = 0; ii < adapter.getGroupSize(0); ii++) {
            loadItem(0, ii);
        }
    }

    /**
     * Places ready users from the head of requestedUsers in request order and stops at the first
     * one not yet ready, so slots fill in order even when responses arrive out of order. The start
     * index is the first null after the last filled slot: with 5 filled and 20 null (size 25), idx
     * is 5.
     */
    private void fillNearbyUsers(ArrayList requestedUsers, ArrayList pendingUserIds) {
        //fill user info to ui
        int groupSize = adapter.getGroupSize(1);
        int idx = groupSize;
        for (idx--; idx > 0; idx--) {
            if ((UserProfile) adapter.getItem(1, idx - 1) == null)
                continue;
            break;
        }
        while (!requestedUsers.isEmpty()) {
            UserProfile r = (UserProfile) requestedUsers.get(0);
            if (!pendingUserIds.contains(r.attributes.uid)) {
                break;
            }

            pendingUserIds.remove(r.attributes.uid);
            requestedUsers.remove(0);
            Logger.log("nearby", "getUserInfo set " + idx + " " + r.attributes.uid + " " + r.attributes.username + " distance:" + r.distance);
            adapter.setItem(1, idx, r);
            loadItem(1, idx);
            if (r.displayState == DisplayState.SHOW)
                FlurryReporter.endEvent("Nearby_RedPoint_isShowed");

            idx++;
        }

        // A non-null last slot means the batch is complete; a list already showing its loading
        // footer gets the next page right away.
        if (adapter.getItem(1, groupSize - 1) != null) {
            bCalculatingUser = false;
            Logger.log("nearby", "bCalculatingUser = false");
            LoadState listViewLoadState = listView.getScrollUpLoadState();
            if (listViewLoadState == LoadState.LOADING) {
                tryLoadMore();
            }
        }
    }

    /**
     * Takes the next queued user and appends it to requestedUsers, which fixes its display
     * position, and advances pageOffset; a user at loader index 37 makes it at least 38. Users
     * with privacy -1 or no picture are fetched first, others are ready at once. An empty queue
     * does nothing.
     */
    private void requestUserInfo(ArrayList userQ, final ArrayList requestedUsers, final ArrayList pendingUserIds) {
        if (!userQ.isEmpty()) {
            final UserProfile userProfile = (UserProfile) userQ.remove(0);

            requestedUsers.add(userProfile);

            pageOffset = Math.max(pageOffset, nearbyLoader.getUserIndex(userProfile.attributes.uid) + 1);

            Logger.log("nearby", "getUserInfo request " + userProfile.attributes.uid + " privacy:" + userProfile.privacy + " " + userProfile.attributes.username + " " + userProfile.attributes.profilePicture);

            if (userProfile.privacy == -1 || TextUtils.isEmpty(userProfile.attributes.profilePicture)) {
                NetworkRequest r = InstagramApi.getUser(userProfile.attributes.uid, new ResponseListener() {
                    @Override
                    public void onFail(int errorCode, boolean isConnectionFailure, String message) {
                        onUserInfoFailed(userProfile, userQ, requestedUsers, pendingUserIds);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        JSONObject json = (JSONObject) result;
                        try {
                            JSONObject user = json.getJSONObject("data");
                            userProfile.parseUserObject(user);
                            userProfile.privacy = 1;
                            addPendingUser(userProfile, requestedUsers, pendingUserIds);
                        } catch (Exception e) {
                            onUserInfoFailed(userProfile, userQ, requestedUsers, pendingUserIds);
                        }
                    }
                });

                // Tag "1" groups nearby profile fetches so a refresh can cancel them with
                // cancelByTag.
                r.setTag(String.valueOf(1));
                requestQueue.submit(r);
            } else {
                addPendingUser(userProfile, requestedUsers, pendingUserIds);
            }
        }
    }

    /**
     * Sets the footer state, drops users already in group 1, pads group 1 with null slots, then
     * issues one requestUserInfo per trailing null.
     */
    private void onNearbyLoaded(final ArrayList users, boolean end) {
        sectionLoaded[1] = false;
        // With the default LBSLoadMoreCount of 10, paging stops once group 1 holds (10 - 1) * 20 =
        // 180 items.
        if (end || adapter.getGroupSize(1) >= (RemoteConfigReader.getInt("LBSLoadMoreCount", 10) - 1) * 20) { // 最多显示 n页
            listView.setScrollUpLoadState(LoadState.FINISHED);

            if (adapter.getGroupSize(1) >= (RemoteConfigReader.getInt("LBSLoadMoreCount", 10) - 1) * 20 && users != null && users.size() > 0) {
                UserProfile maxUser = (UserProfile) users.get(users.size() - 1);
                if (maxUser != null && maxUser.distance > 0) {
                    Map<String, String> eventInfo = new HashMap<>();
                    // distance is bucketed against 20, matching the kilometre labels.
                    eventInfo.put("distance", maxUser.distance > 20 ? ">20KM" : "<=20KM");
                    FlurryReporter.logEvent("Nearby_MaxDistance", eventInfo);
                }
            }
        } else {
            listView.setScrollUpLoadState(LoadState.NORMAL);
        }

        //去掉重复的元素
        for (Iterator iterator = users.iterator(); iterator.hasNext(); ) {
            UserProfile newUser = (UserProfile) iterator.next();
            for (int i = 0; i < adapter.getGroupSize(1); i++) {
                UserProfile oldUser = (UserProfile) adapter.getItem(1, i);
                if (oldUser != null && TextUtils.equals(oldUser.attributes.uid, newUser.attributes.uid)) {
                    iterator.remove();
                    break;
                }
            }
        }

        //给新来的的元素留出位置
        int numNullsAtEnd = 0;
        for (int i = adapter.getGroupSize(1) - 1; i >= 0 && null == adapter.getItem(1, i); --i) {
            ++numNullsAtEnd;
        }
        // With 5 trailing nulls, 20 more are added, giving 25 slots to fill.
        if (numNullsAtEnd < 20) {
            for (int i = 0; i < 20; ++i) {
                adapter.addItem(1, null);
            }

            numNullsAtEnd = 20 + numNullsAtEnd;
        }

        bCalculatingUser = true;
        //get user info
        ArrayList requestedUsers = new ArrayList<UserProfile>();
        ArrayList pendingUserIds = new ArrayList<String>();

        // Calls made after the queue runs dry return immediately, so only as many users as were
        // received get requested.
        for (int i = 0; i < numNullsAtEnd; i++) {
            requestUserInfo(users, requestedUsers, pendingUserIds);
        }
    }

    /**
     * Assigns and tests in one step. true hides the refresh spinner, notifies the host and adds
     * the failure panel at index 1 once; false removes it. The panel's checker starts refreshData
     * and reports more data.
     */
    private void setLocationFailed(boolean failed) {
        if ((this.locationFailed = failed)) {
            hideRefreshAnimation();
            host.sendEvent("EXPLORE_EVENT_DATA_DID_REFRESH", NearbySection.this);
            if (locationFailedView == null) {
                View v = LayoutInflater.from(getContext()).inflate(R.layout.explore_location_failed, null);
                v.setPadding(0, getRefreshTopMargin() * 2, 0, 0);
                locationFailedView = new ListScreen(getContext(), v);
                locationFailedView.removeSubPanel(new MoreDataChecker() {
                    @Override
                    public boolean hasMore() {
                        refreshData();
                        return true;
                    }
                });

                host.addSubPanelAt(locationFailedView, rootView, 1);
            }
        } else if (locationFailedView != null) {
            host.removeSubPanel(locationFailedView);
            locationFailedView = null;
        }
    }

    /**
     * Bounds are strict, so exactly ±90 latitude or ±180 longitude is rejected, while 0,0 passes.
     */
    private boolean isValidLocation(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        if (latitude > -90 && latitude < 90 && longitude > -180 && longitude < 180) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * null deletes the baseline so loadSavedLocation falls back to 0,0 at time 0 and the next fix
     * is uploaded. Each key is written with its own commit.
     */
    private void saveLocation(Location location) {
        SharedPreferences prefs = AccountManager.getLoginPreferences();
        if (location != null) {
            prefs.edit().putString("last_updated_location_Latitude", String.valueOf(location.getLatitude())).commit();
            prefs.edit().putString("last_updated_location_Longitude", String.valueOf(location.getLongitude())).commit();
            prefs.edit().putLong("last_updated_location_time", location.getTime()).commit();
        } else {
            prefs.edit().remove("last_updated_location_Latitude").commit();
            prefs.edit().remove("last_updated_location_Longitude").commit();
            prefs.edit().remove("last_updated_location_time").commit();
        }
    }

    /**
     * Failure sets the footer to FAILED; success goes through the same dedupe-and-fill path as a
     * refresh.
     */
    private void loadPage(int page) {
        nearbyLoader.loadMore(page, new NearbyCallback() {
            @Override
            public void onFailed() {
                listView.setScrollUpLoadState(LoadState.FAILED);
            }

            @Override
            public void onLoaded(ArrayList users, boolean end) {
                onNearbyLoaded(users, end);
            }
        });
    }

    private void stopLocationUpdates() {
        if (null != locationProvider) {
            locationProvider.release();
            locationProvider = null;
        }

        cancelLocationRefresh();
    }

    /**
     * Clears the pending flag first. A restricted filter ends the refresh and shows the gender
     * dialog without querying. Otherwise both groups are fetched, and each loader reports to
     * refreshTask with its own label, whether it succeeds or fails.
     */
    private void requestData() {
        pendingLocationRefresh = false;
        if (!host.getFilter().isUnrestricted()) {
            onDataRefreshed();
            host.showGenderDialog();
            return;
        }
        final ThresholdTask refreshTask = new ThresholdTask(2) {
            @Override
            public void run() {
                onDataRefreshed();
            }
        };
        onShow();
        JSONObject filter = host.getFilter().toJson();
        recentOnlineLoader.fetchNearby(lastRequestLocation, filter, new NearbyListener() {
            @Override
            public void onFailure() {
                // Only an empty group gets a placeholder item and its failed flag, so getExtraView
                // draws a failed view; existing data is left in place.
                if (adapter.isGroupEmpty(0)) {
                    sectionLoaded[0] = true;
                    UserProfile userProfile = new UserProfile();
                    adapter.addItem(0, userProfile);
                }

                refreshTask.add("RecentOnlineFinished");
            }

            @Override
            public void onSuccess(ArrayList result) {
                refreshTask.add("RecentOnlineFinished");
                // Cancels pending group 0 item loads tagged "0" before the group is replaced.
                requestQueue.cancelByTag(String.valueOf(0));
                fillRecentOnline(result);
            }
        });
        nearbyLoader.refresh(lastRequestLocation, filter, new NearbyCallback() {
            @Override
            public void onFailed() {
                if (adapter.isGroupEmpty(1)) {
                    sectionLoaded[1] = true;
                    UserProfile userProfile = new UserProfile();
                    adapter.addItem(1, userProfile);
                }

                refreshTask.add("NearbyFinished");
            }

            @Override
            public void onLoaded(ArrayList users, boolean end) {
                // Resets paging and cancels pending loader pages and tagged profile fetches before
                // clearing group 1, so requests for the old list are dropped.
                pageOffset = 0;
                nearbyLoader.cancelAll();
                requestQueue.cancelByTag(String.valueOf(1));
                adapter.clearGroup(1);
                onNearbyLoaded(users, end);

                refreshTask.add("NearbyFinished");
            }
        });
    }

    /**
     * Acts only when the adapter is empty. It shows the failure panel, resets state, stops both
     * load directions, and sends getLocationAndCity through the shared slot; the listener only
     * clears that slot.
     */
    final void reloadAll() {
        if (adapter.isEmpty2()) {
            setLocationFailed(true);
            needsReload = false;
            currentLocation = null;
            adapter.clearAll();
            pageOffset = 0;

            listView.setScrollUpLoadState(LoadState.FINISHED);
            listView.setPullDownLoadState(LoadState.FINISHED);

            if (cityInfoRequest != null) {
                cityInfoRequest.cancel();
            }
            cityInfoRequest = ApiRequests.getLocationAndCity(new ResponseListener() {
                @Override
                public void onFail(int errorCode, boolean isConnectionFailure, String message) {
                    cityInfoRequest = null;
                }

                @Override
                public void onSuccess(Object result) {
                    cityInfoRequest = null;
                }
            });
            if (cityInfoRequest != null) {
                cityInfoRequest.start();
            }
        }
    }

    /**
     * In seconds, with a default of 1800; it is used for the timer and for the age checks on
     * fixes.
     */
    final int getRefreshInterval() {
        return RemoteConfigReader.getInt("locationRefreshTime", 1800);
    }

    @Override
    public void refreshData() {
        pendingLocationRefresh = true;
        beginLocation();
    }

    @Override
    protected void fetchData(int section, final Runnable runnable) {
        JSONObject filter = host.getFilter().toJson();
        if (section == 0) {
            recentOnlineLoader.fetchNearby(lastRequestLocation, filter, new NearbyListener() {
                @Override
                public void onFailure() {
                    if (null != runnable) {
                        runnable.run();
                    }
                }

                @Override
                public void onSuccess(ArrayList result) {
                    fillRecentOnline(result);

                    if (null != runnable) {
                        runnable.run();
                    }
                }
            });
        } else if (section == 1) {
            nearbyLoader.refresh(lastRequestLocation, filter, new NearbyCallback() {
                @Override
                public void onFailed() {
                    if (null != runnable) {
                        runnable.run();
                    }
                }

                @Override
                public void onLoaded(ArrayList users, boolean end) {
                    adapter.clearGroup(1);

                    host.sendEvent("EXPLORE_EVENT_DATA_DID_REFRESH", NearbySection.this);
                    onNearbyLoaded(users, end);
                    if (null != runnable) {
                        runnable.run();
                    }
                }
            });
        }
    }

    @Override
    protected void onRefreshStart() {
        HashMap<String, String> eventInfo = new HashMap<String, String>();
        eventInfo.put("From", "LBSView");
        AnalyticsAgent.getInstance().logEvent("PushRefresh", eventInfo);
    }

    @Override
    protected void onRetryStarted(int sectionIndex) {
        if (sectionIndex == 0)
            AnalyticsAgent.getInstance().logEvent("LBSView_Reload_RecentOnline");
        else if (sectionIndex == 1)
            AnalyticsAgent.getInstance().logEvent("LBSView_Reload_Nearby");
    }

    @Override
    void pause() {
        super.pause();
        nearbyLoader.cancelAll();
        recentOnlineLoader.cancel();
        listView.setScrollUpLoadState(LoadState.FINISHED);
        needsReload = false;
        pageOffset = 0;
        for (int ii = 0; ii < sectionLoaded.length; ++ii) {
            sectionLoaded[ii] = false;
        }
    }

    @Override
    void destroy() {
        nearbyLoader.cancelAll();
        recentOnlineLoader.cancel();
        stopLocationUpdates();
        Logger.log("location", "cancel updateLocationConnection:" + cityInfoRequest);
        if (cityInfoRequest != null) {
            cityInfoRequest.cancel();
            cityInfoRequest = null;
        }
        super.destroy();
    }

    @Override
    protected void onDataRefreshed() {
        boolean shouldClear = true;
        for (int ii = 0; ii < sectionLoaded.length; ++ii) {
            if (sectionLoaded[ii] || adapter.isGroupEmpty(ii)) continue;

            shouldClear = false;
            break;
        }

        if (shouldClear) {
            adapter.clearAll();
        }

        super.onDataRefreshed();
    }

    @Override
    int getEmptyTextResId() {
        return R.string.explore_nearby_nodata_oops;
    }

    final NearbyLoader nearbyLoader = new NearbyLoader();
    /**
     * A true entry means that section failed and shows a failed view through getExtraView.
     */
    final boolean[] sectionLoaded = new boolean[2];
    private final NearbyLoader2 recentOnlineLoader = new NearbyLoader2();
    NearbySection(final ExplorePage host) {
        super(host, "Nearby");

        // Four columns; the header order below fixes group 0 as recent online and group 1 as
        // nearby.
        adapter = new MultiColumnList(host, 4, itemWidth, itemWidth, gridSpacing, gridSpacing) {
            @Override
            protected View getExtraView(int section, int index, View convertView) {
                return sectionLoaded[section] ? NearbySection.this.createFailedView(section) : null;
            }

            @Override
            protected Class getPanelClass(int group, int position) {
                return UserItemView.class;
            }
        };
        adapter.setLoader(requestQueue);
        adapter.addHeaderView(createGroupHeader(R.string.explore_listview_group_recentonline));
        adapter.addHeaderView(createGroupHeader(R.string.explore_listview_group_nearby));
        listView.setAdapter(adapter);
        final MoreDataChecker loadMore = new MoreDataChecker() {
            @Override
            public boolean hasMore() {
                return tryLoadMore();
            }
        };

        listView.setScrollUpLoadListener(loadMore);

        // true cancels the in-flight shared request. false deletes the saved baseline and restarts
        // locating, so the next fix is uploaded.
        MainApplication.eventBus.register(this, "HIDE_LOCATION_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if ((Boolean) data) {
                    //close request
                    if (cityInfoRequest != null) {
                        cityInfoRequest.cancel();
                        cityInfoRequest = null;
                    }
                } else {

                    saveLocation(null);
                    beginLocation();
                }
            }
        });

        // Lets other code look up the distance text of a user shown here by uid.
        MainApplication.callbackRegistry.register("CALLABLE_NEARBY_DISTANCE", new Callback() {
            @Override
            public Object call(Object arg) {
                String userId = (String) arg;
                return getCityForUser(userId);
            }
        });
    }

    public Location getLastLocation() {
        return currentLocation;
    }

    public void ensureLocation() {
        // Starts locating when no provider is running or the lists have never been queried with a
        // fix.
        if (null == locationProvider || lastRequestLocation == null) {
            beginLocation();
        }
    }

    public void stopLocation() {
        stopLocationUpdates();
    }

    /**
     * Does nothing while any loader is busy. A pending reload re-queries with the newest fix. An
     * empty list with no failure either relocates, when no query location exists yet, or
     * re-queries with the existing one.
     */
    void refreshIfNeeded() {
        if (nearbyLoader.isRefreshing() || nearbyLoader.isLoadingMore()
                || recentOnlineLoader.isRunning()) {
            return;
        }
        if (needsReload) {
            lastRequestLocation = currentLocation;
            pause();
            requestData();
        } else if (adapter.isEmpty2() && !locationFailed) {
            if (lastRequestLocation == null) {
                pause();
                refreshData();
            } else {
                requestData();
            }
        }
    }

    /**
     * Returns false when a page is already loading or the filter is restricted. While a
     * placeholder batch is still filling it returns true without loading, and fillNearbyUsers
     * loads the page once the batch completes.
     */
    protected boolean tryLoadMore() {
        // 如果Filter条件不全，就拉起FilterPanel。
        if (nearbyLoader.isLoadingMore()) {
            return false;
        }
        if (!host.getFilter().isUnrestricted()) {
            host.showGenderDialog();
            return false;
        }

        if (!bCalculatingUser)
            loadPage(pageOffset);

        FlurryReporter.endEvent("LBS_LoadMore_Clicked");
        return true;
    }
}
