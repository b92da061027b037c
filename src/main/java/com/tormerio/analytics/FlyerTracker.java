/*
 * Sets the AppsFlyer key and sends one tracking call the first time start succeeds. stop only
 * clears the flag, so a later start sends tracking again.
 */
package com.tormerio.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.tormerio.util.Logger;

public class FlyerTracker {
    private String apiKey;
    private boolean started = false;

    public void start(Context context) {
        if (!this.started) {
            if (TextUtils.isEmpty(this.apiKey)) {
                Logger.warning("Invalid Flyer key(" + this.apiKey + ")");
                return;
            }
            // Set before the SDK calls, so repeated start calls send tracking only once.
            this.started = true;
            AppsFlyerLib.setAppsFlyerKey(this.apiKey);
            AppsFlyerLib.sendTracking(context);
        }
    }

    public void stop() {
        if (this.started) {
            this.started = false;
        }
    }
}
