/*
 * Wraps AnalyticsAgent event logging and turns raw numbers into bucket labels sent as event
 * parameters: popularity tiers, millisecond duration ranges and image-size ranges.
 * reportDeviceTokenStatus sends at most one device-token event per calendar day, using a timestamp
 * kept in the "flurry" preference file. It reads the token and profile through AccountManager,
 * whose getDeviceToken may log its own events during the same call.
 */
package com.galmelin.instamessage.free.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.events.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FlurryReporter {

    //===============   preferences =======
    public static SharedPreferences getFlurryPreferences() {
        Context context = MainApplication.getInstance();
        // Null when no application instance exists; reportDeviceTokenStatus then does nothing.
        if (context == null)
            return null;
        return context.getSharedPreferences("flurry", Context.MODE_PRIVATE);
    }

    /**
     * Lower bounds are inclusive: 99 is general, 100 is hot5b, 750 is hot2k, 2000 is hot1w, and
     * 10000 and above is star; negative values fall into general.
     */
    public static String getPopularityTier(int userPopularity) {
        String tier = "general";
        if (userPopularity < 100) {
            tier = "general";
        } else if (userPopularity >= 100 && userPopularity < 500) {
            tier = "hot5b";
        } else if (userPopularity >= 500 && userPopularity < 2000) {
            tier = "hot2k";
        } else if (userPopularity >= 2000 && userPopularity < 10000) {
            tier = "hot1w";
        } else if (userPopularity >= 10000) {
            tier = "star";
        }
        return tier;
    }

    /**
     * Takes milliseconds with inclusive lower bounds, e.g. 7,200,000 (two hours) gives 1h-6h and
     * exactly 86,400,000 gives 1d-3d; negative values give 1min. The largest constant,
     * 604,800,000, still fits in an int.
     */
    public static String getDurationBucket(long duration) {
        String interval = "1min";
        if (duration < 1000 * 60) {
            interval = "1min";
        } else if (duration >= 1000 * 60 && duration < 1000 * 60 * 60) {
            interval = "1min-1h";
        } else if (duration >= 1000 * 60 * 60 && duration < 1000 * 60 * 60 * 6) {
            interval = "1h-6h";
        } else if (duration >= 1000 * 60 * 60 * 6 && duration < 1000 * 60 * 60 * 24) {
            interval = "6h-1d";
        } else if (duration >= 1000 * 60 * 60 * 24 && duration < 1000 * 60 * 60 * 24 * 3) {
            interval = "1d-3d";
        } else if (duration >= 1000 * 60 * 60 * 24 * 3 && duration < 1000 * 60 * 60 * 24 * 7) {
            interval = "3d-7d";
        } else if (duration >= 1000 * 60 * 60 * 24 * 7) {
            interval = "7d+";
        }
        return interval;
    }

    public static String getSmallFileSizeBucket(Map imageSizeMap) {
        // Expects imageSizeMap to hold a "FileSize" map with Integer Width and Height; a missing
        // entry throws NullPointerException when unboxed to int.
        Map fileMap = (Map) imageSizeMap.get("FileSize");
        int width = (Integer) fileMap.get("Width");
        int height = (Integer) fileMap.get("Height");
        // Pixel count in thousands, truncated: 1280x960 gives 1228, which falls in 1201-1600;
        // anything over 1600 returns an empty string.
        int res = width * height / 1000;

        return res <= 100 ? "0-100" : res <= 400 ? "100-400" : res <= 999 ? "400-999"
            : res <= 1201 ? "999-1201" : res <= 1600 ? "1201-1600" : "";
    }

    public static void endEvent(String eventName) {
        // Logs eventName with no parameters; nothing here ends a timed event.
        AnalyticsAgent.getInstance().logEvent(eventName);
    }

    public static void logEvent(String eventName, Map params) {
        AnalyticsAgent.getInstance().logEvent(eventName, params);
    }

    public static String getLargeFileSizeBucket(Map imageSizeMap) {
        Map fileMap = (Map) imageSizeMap.get("FileSize");
        int width = (Integer) fileMap.get("Width");
        int height = (Integer) fileMap.get("Height");
        // Same thousands-of-pixels measure with wider buckets: 3000x2000 gives 6000, which falls
        // in 5183-6913; above 9216 an empty string is returned.
        int res = width * height / 1000;

        return res <= 100 ? "0-100" : res <= 400 ? "100-400" : res <= 5183 ? "400-5183"
            : res <= 6913 ? "5183-6913" : res <= 9216 ? "6913-9216" : "";
    }

    public static void reportDeviceTokenStatus() {
        //使用 flurry中的preference中存储的TodayHasUploaded值，来判断当天是否已经上传过
        SharedPreferences pref = getFlurryPreferences();
        if (pref != null) {
            //拿到上次上传的时间
            long lastUploadTime = 0;
            try {
                // A value stored under another type makes getLong throw ClassCastException, which
                // is caught and leaves 0, so the day counts as not yet reported.
                lastUploadTime = pref.getLong("TodayHasUploadDeviceToken", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //得到今天的date
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            boolean isTodayUploaded = false;
            try {
                // Formatting and then parsing with a date-only pattern gives midnight today in the
                // default time zone. A stored time of 23:00 yesterday is before it and triggers a
                // report; any time since midnight counts as reported.
                Date today = sdf.parse(sdf.format(new Date()));
                Date lastDate = new Date(lastUploadTime);
                if (lastDate.before(today)) {
                    isTodayUploaded = false;
                } else {
                    isTodayUploaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //今天未上传
            if (!isTodayUploaded) {
                //上传一次打点
                //判断 DeviceToken 是否为空
                if (TextUtils.isEmpty(AccountManager.getDeviceToken())) {
                    Map<String, String> params = new HashMap<String, String>();
                    String countryCode = null;
                    UserProfile profile = AccountManager.getProfile();
                    if (profile != null && profile.cityJson != null) {
                        countryCode = profile.cityJson.optString("Country");
                    }
                    // Prefers the Country field of the profile's city and falls back to the device
                    // locale when there is no profile, no city or an empty value.
                    params.put("Country", TextUtils.isEmpty(countryCode) ? Locale.getDefault().getCountry() : countryCode);
                    FlurryReporter.logEvent("DeviceToken_Null", params);
                } else {
                    //不为空
                    FlurryReporter.endEvent("DeviceToken_Submitted");
                }

                //将今日已经上传的情况存储到工程的preference中
                SharedPreferences.Editor editor = pref.edit();
                // Stores the current time, not midnight, once the event is sent; the next call
                // compares it against that call's own midnight.
                editor.putLong("TodayHasUploadDeviceToken", new Date().getTime());
                editor.commit();
            }

        }
    }
}
