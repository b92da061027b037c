/*
 * Reads typed values from the "Data" section of the config map held by RestrictionManager. Each
 * getter falls back to the caller's default, or to an empty map or list, when a key is missing or
 * holds the wrong type. A missing entry therefore yields the default instead of an exception.
 * Two-key overloads first fetch a nested map by key1 through getMap, then read key2 from it.
 * String getters pass the raw value through getLocalizedString so per-language maps resolve to one
 * text.
 */
package com.galmelin.instamessage.free.account;

import android.text.TextUtils;

import com.tormerio.config.RestrictionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RemoteConfigReader {

    /**
     * Returns 20 when the key is absent or is not stored as an Integer.
     */
    public static int getNearbyRedPointPicCount() {
        return getInt("NearbyRedPointPicCount", 20);
    }

    public static int getRedPointTimeDeviation() {
        return getInt("RedPointTimeDeviation", 10);
    }

    public static double getDouble(String key1, String key2, double defaultValue) {

        try {
            Map map = getMap(key1);
            // The cast needs a boxed Double, so a whole number stored as Integer throws
            // ClassCastException and returns defaultValue. A missing key also ends in the catch,
            // because unboxing null throws.
            double value = (Double) map.get(key2);
            return value;
        } catch (Exception e) {

        }

        return defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        try {
            Map data = getDataMap();
            // A missing key fails on unboxing and a non-Boolean value fails on the cast; either
            // way the catch returns defaultValue.
            boolean value = (boolean) (Boolean) data.get(key);
            return value;
        } catch (Exception e) {

        }
        return defaultValue;
    }

    public static boolean getBoolean(String key1, String key2, boolean defaultValue) {
        try {
            Map map = getMap(key1);
            boolean value = (boolean) (Boolean) map.get(key2);
            return value;
        } catch (Exception e) {

        }
        return defaultValue;
    }

    public static String getString(String key, String defaultValue) {
        try {
            Map map = getDataMap();
            Object localeString = map.get(key);
            return getLocalizedString(localeString, defaultValue);
        } catch (Exception e) {

        }
        return defaultValue;
    }

    public static int getInt(String key, int defaultValue) {
        try {
            Map data = getDataMap();
            // Only a boxed Integer passes, so a Long or Double under the same key gives
            // defaultValue. For example, getInt("RedPointTimeDeviation", 10) returns 10 when the
            // key is absent.
            int value = (int) (Integer) data.get(key);
            return value;
        } catch (Exception e) {

        }
        return defaultValue;
    }

    public static int getInt(String key1, String key2, int defaultValue) {
        try {
            Map map = getMap(key1);
            int value = (int)(Integer)map.get(key2);
            return value;
        } catch (Exception e) {

        }
        return defaultValue;
    }

    /**
     * Reads from a map the caller already holds, such as one returned by getMap, using the same
     * Integer-only rule as the other int getters.
     */
    public static int getInt(Map map, String key, int defaultValue) {
        try {
            int value = (int) (Integer) map.get(key);
            return value;
        } catch (Exception e) {

        }
        return defaultValue;
    }

    public static ArrayList getList(String key) {
        final Map dataMap = getDataMap();
        if (dataMap != null) {
            try {
                // Returns the list object stored in the config itself, not a copy. A value that is
                // not an ArrayList is caught and falls through to a new empty list.
                ArrayList arrayList = (ArrayList) dataMap.get(key);
                if (arrayList != null) {
                    return arrayList;
                }
            } catch (Exception e) {
            }
        }
        return new ArrayList();
    }

    public static String getString(String key1, String key2, String defaultValue) {
        try {
            Map map = getMap(key1);
            Object localeString = map.get(key2);
            return getLocalizedString(localeString, defaultValue);
        } catch (Exception e) {

        }
        return defaultValue;
    }

    /**
     * A null list or an index out of range throws inside the try and yields defaultValue.
     */
    public static String getString(ArrayList list, int index, String defaultValue) {
        try {
            Object localeString = list.get(index);
            return getLocalizedString(localeString, defaultValue);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static String getString(Map map, String key2, String defaultValue) {
        try {
            Object localeString = map.get(key2);
            return getLocalizedString(localeString, defaultValue);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * A map value is treated as language code to text. For device language "fr" it returns
     * map.get("fr"), otherwise map.get("en"), and defaultValue when both are empty. Any other
     * non-null value is turned into text, so a stored 5 returns "5".
     */
    private static String getLocalizedString(Object object, String defaultValue) {
        if (object != null) {
            if (object instanceof Map) {
                Map<String, String> map = (Map)object;

                String locale = Locale.getDefault().getLanguage();
                String localizedString = map.get(locale);
                if (TextUtils.isEmpty(localizedString)) {
                    localizedString = map.get("en");
                }
                if (!TextUtils.isEmpty(localizedString)) {
                    return localizedString;
                }
            } else {
                return object.toString();
            }
        }
        return defaultValue;
    }

    public static Map getMap(String key) {
        final Map dataMap = getDataMap();
        if (dataMap != null) {
            // This cast sits outside any try, so a value under key that is not a Map throws to the
            // caller instead of giving the empty map.
            final Map result = (Map) dataMap.get(key);
            if (result != null) {
                return result;
            }
        }
        return new HashMap();
    }

    /**
     * Returns a new empty HashMap when the config or its "Data" entry is missing, so callers can
     * read from the result without a null check.
     */
    public static Map getDataMap() {
        Map dataMap = RestrictionManager.getInstance().getConfigMap();
        if (dataMap != null) {
            Map dataMap2 = (Map)dataMap.get("Data");
            if (dataMap2 != null) {
                return dataMap2;
            }
        }
        return new HashMap();
    }

    public static ArrayList getList(String key1, String key2) {
        Map map = getDataMap();
        if (map != null) {
            try {
                // When key1 is missing the inner map is null. The resulting NullPointerException
                // is caught and an empty list is returned.
                ArrayList arrayList = (ArrayList) ((Map) map.get(key1)).get(key2);
                if (arrayList != null) {
                    return arrayList;
                }
            } catch (Exception e) {
            }
        }
        return new ArrayList();
    }

}
