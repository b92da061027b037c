// Stand-in for the Tapjoy SDK's TapjoyLog (not served as a jar). Only the members the tree calls.
package com.tapjoy;

public final class TapjoyLog {

    private static boolean enabled;

    private TapjoyLog() {
    }

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }

    static boolean isLoggingEnabled() {
        return enabled;
    }
}
