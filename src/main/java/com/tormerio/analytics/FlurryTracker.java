/*
 * Wraps the Flurry agent so that each start/stop pair opens and ends one session, keyed by an API
 * key that must be set before start. Changing the key while started ends the session and starts a
 * new one with the last context.
 */
package com.tormerio.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.tormerio.util.Logger;

import java.util.Map;

public class FlurryTracker {
    private String apiKey;
    private Context context;
    private boolean started = false;

    public void setApiKey(String apiKey) {
        if (TextUtils.isEmpty(apiKey)) {
            Logger.warning("Invalid Flurry key(" + apiKey + ")");
        } else if (this.apiKey != apiKey) {
            this.apiKey = apiKey;
            if (this.started) {
                stop();
                start(this.context);
            }
        }
    }

    public void start(Context context) {
        // Stored even when already started or the key is empty, so a restart from setApiKey and
        // the onEndSession call in stop use the most recent context.
        this.context = context;
        if (!this.started) {
            if (TextUtils.isEmpty(this.apiKey)) {
                Logger.warning("Flurry key is empty");
                return;
            }
            this.started = true;
            FlurryAgent.setCaptureUncaughtExceptions(true);
            FlurryAgent.onStartSession(context, this.apiKey);
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogEvents(true);
        }
    }

    public void stop() {
        if (this.started) {
            this.started = false;
            FlurryAgent.onEndSession(this.context);
        }
    }

    /**
     * Forwards to Flurry whether or not a session has been started.
     */
    public void logEvent(String eventId, Map parameters) {
        FlurryAgent.logEvent(eventId, parameters);
    }
}
