/*
 * Forwards each call to android.util.Log at a fixed level under one shared tag, which
 * setPackageName can replace. The two-argument forms prefix the message with a sub tag, so
 * log("ConfigManager", "loaded x") writes "ConfigManager: loaded x". isDebug is false until
 * AppContext.context has been set.
 */
package com.tormerio.util;

import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The one logger of the tree: a thin static wrapper around android.util.Log.
 * Debug output (and the debug paths of its callers) follow the application's debuggable flag.
 */
public class Logger {

    /**
     * Shared by every call, so changing it retags all later output.
     */
    private static String tag = "tormerio";

    public static void setPackageName(String packageName) {
        tag = packageName;
    }

    public static boolean isDebug() {
        return AppContext.context != null
                && (AppContext.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String msg) {
        // String.valueOf writes a null message as "null".
        Log.i(tag, String.valueOf(msg));
    }

    public static void log(String subTag, String msg) {
        Log.i(tag, subTag + ": " + msg);
    }

    public static void debug(String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String subTag, String msg) {
        Log.d(tag, subTag + ": " + msg);
    }

    public static void verbose(String subTag, String msg) {
        Log.v(tag, subTag + ": " + msg);
    }

    public static void info(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warning(String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String subTag, String msg) {
        Log.e(tag, subTag + ": " + msg);
    }
}
