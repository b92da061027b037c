// Stand-in for the AppsFlyer SDK's AppsFlyerLib (not served as a jar; the tree named it by its
// obfuscated name com.b.a_2). Only the members the tree calls; the install report is written to
// the log, nothing is sent.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public final class AppsFlyerLib {

    private static String appsFlyerKey;

    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void sendTracking(Context context) {
        Log.i("AppsFlyerLib", "tracking sent" + (appsFlyerKey == null ? " without a key" : ""));
    }
}
