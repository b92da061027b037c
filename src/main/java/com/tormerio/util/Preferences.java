/*
 * Reads and writes booleans and longs in the private preferences file named after the package,
 * giving false and 0 for keys never written.
 */
package com.tormerio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The libraries' own settings, kept in the shared preferences file named after the package.
 */
public class Preferences {

    private static SharedPreferences prefs() {
        Context context = AppContext.context;
        // Needs AppContext.context set before any call; each call fetches the preferences through
        // it.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        // commit writes synchronously, so a following get sees the value.
        prefs().edit().putBoolean(key, value).commit();
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }
}
