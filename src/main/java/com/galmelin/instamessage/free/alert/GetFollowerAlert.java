/*
 * Gates the get-follower feature on remote config, queues its alert with AlertManager once per
 * device, and counts distinct active days. The day count is sent to the server and logged to
 * analytics. showAlert displays the dialog itself and logs that it was shown.
 */
package com.galmelin.instamessage.free.alert;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.media.AppUtils;
import com.galmelin.instamessage.free.settings.HideLocationSetting;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.navigation.PanelActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class GetFollowerAlert {

    public static void checkAndShow() {
        Map map = RemoteConfigReader.getMap("GetFollower");
        boolean isOpen = false;
        // A missing map, a missing key or a non-Boolean value throws here and is caught, so isOpen
        // stays false and the feature stays off.
        try {
            isOpen = (Boolean) map.get("IsOpen");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isOpen) {
            return;
        }

        if (!AccountManager.getDevicePreferences().getBoolean("GET_FOLLOWER_ALERT_HAS_SHOWED", false)) {
            AlertManager.getInstance().showAlert(AlertType.GET_FOLLOWER);
            // The flag is set as soon as the alert is queued, so it is queued at most once per
            // device even if it has not yet been displayed.
            AccountManager.getDevicePreferences().edit().putBoolean("GET_FOLLOWER_ALERT_HAS_SHOWED", true).commit();
        }

        // Count active days at most once per day
        long lastActiveDay = AccountManager.getDevicePreferences().getLong("GET_FOLLOWER_LAST_ACTIVE_DAY", 0);
        long nowTime = System.currentTimeMillis();
        // Later calls on the same day stop here, so the count rises at most once per day.
        if(AppUtils.isSameDay(lastActiveDay, nowTime)) {
            return;
        }

        // With location hidden, no day is counted and the last-active day is not updated, so the
        // check runs again on the next call.
        if (HideLocationSetting.isHideLocation()) {
            return;
        }

        // An empty country list allows every country
        ArrayList array = RemoteConfigReader.getList("GetFollower", "Country");
        String currentCountry = Locale.getDefault().getCountry();

        // E.g. list ["US","CA"] with locale country "DE" rejects, "us" matches case-insensitively,
        // and an empty list never rejects.
        boolean reject = array.size() > 0;
        for (String country : (ArrayList<String>) array) {
            if (country.equalsIgnoreCase(currentCountry)) {
                reject = false;
                break;
            }
        }
        if (!reject) {
            int activeDays = AccountManager.getDevicePreferences().getInt("GET_FOLLOWER_ACTIVE_DAY_COUNT", 0);
            // The last-active day is recorded only when a day is counted, so rejected days are
            // checked again on later calls.
            AccountManager.getDevicePreferences().edit().putLong("GET_FOLLOWER_LAST_ACTIVE_DAY", nowTime).commit();
            AccountManager.getDevicePreferences().edit().putInt("GET_FOLLOWER_ACTIVE_DAY_COUNT", activeDays + 1).commit();

            ApiRequests.setActiveDays(activeDays + 1, null).start();
            AnalyticsAgent.getInstance().logEvent("Report_Get_Follower");
        }
    }

    public static void showAlert(PanelActivity panelActivity) {
        panelActivity.showConfirmDialog(R.string.alert_get_follower_title,
                R.string.alert_get_follower_text,
                R.string.alert_get_follower_btn, null);
        AnalyticsAgent.getInstance().logEvent("Get_Follower_Alert_Show");
    }
}
