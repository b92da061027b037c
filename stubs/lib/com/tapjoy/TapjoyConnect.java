// Stand-in for the Tapjoy SDK's TapjoyConnect (not served as a jar). Only the member the tree
// calls; the connect request is written to the log, nothing is sent.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public final class TapjoyConnect {

    private TapjoyConnect() {
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        if (TapjoyLog.isLoggingEnabled()) Log.i("TapjoyConnect", "connect requested for " + appId);
    }
}
