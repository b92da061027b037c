/*
 * Connects to Tapjoy once per start and requires both an app ID and a secret key. stop clears only
 * the local flag and makes no SDK call.
 */
package com.tormerio.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.tormerio.util.Logger;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

public class TapjoyTracker {
    private String appId;
    private String secretKey;
    private boolean started = false;

    public void start(Context context) {
        if (!this.started) {
            if (TextUtils.isEmpty(this.appId) || TextUtils.isEmpty(this.secretKey)) {
                // The secret itself is never logged: the message shows "***" when it is set and
                // nothing when it is empty.
                Logger.warning("Empty Tapjoy id(" + this.appId + ") or key(" + (TextUtils.isEmpty(this.secretKey) ? "" : "***") + ")");
                return;
            }
            this.started = true;
            TapjoyLog.enableLogging(true);
            TapjoyConnect.requestTapjoyConnect(context, this.appId, this.secretKey);
        }
    }

    public void stop() {
        if (this.started) {
            this.started = false;
        }
    }
}
