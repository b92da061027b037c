package com.tormerio.analytics;

import com.tormerio.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The one entry point for analytics events of the libraries and the app. Events go to the
 * Flurry tracker (the event back end; the other trackers only report sessions and installs).
 */
public class AnalyticsAgent {

    private static AnalyticsAgent instance;

    private final FlurryTracker flurryTracker = new FlurryTracker();

    public static synchronized AnalyticsAgent getInstance() {
        if (instance == null) {
            instance = new AnalyticsAgent();
        }
        return instance;
    }

    public FlurryTracker getFlurryTracker() {
        return flurryTracker;
    }

    public void logEvent(String eventId) {
        logEvent(eventId, new HashMap<String, String>());
    }

    public void logEvent(String eventId, String key, String value) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(key, value);
        logEvent(eventId, parameters);
    }

    public void logEvent(String eventId, Map parameters) {
        Logger.debug("AnalyticsAgent", eventId + " " + parameters);
        flurryTracker.logEvent(eventId, parameters);
    }
}
