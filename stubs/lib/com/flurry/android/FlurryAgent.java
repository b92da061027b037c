// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which is served as an AAR only.
// Only the members the tree calls; sessions and events are written to the log, nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;
    private static boolean logEvents;

    private FlurryAgent() {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void onStartSession(Context context, String apiKey) {
        if (logEnabled) Log.i(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        if (logEnabled) Log.i(TAG, "session ended");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (logEvents) Log.i(TAG, eventId + " " + parameters);
    }
}
