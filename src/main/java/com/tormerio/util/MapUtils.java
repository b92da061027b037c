/*
 * Pulls typed values out of nested Map and List trees such as PlistParser produces. The single-key
 * getters look one level down and return null for a missing key or a wrong type. The path getters
 * walk a key array through get and fall back to the caller's default; getInt and getBoolean also
 * accept numbers and strings, and getDate accepts Date values or strings in three patterns.
 */
package com.tormerio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Typed reads from the nested maps that plists and the remote config are loaded into.
 * The String[] forms walk a path of keys; a missing entry or a value of another type gives the default.
 */
public class MapUtils {

    public static Map getMap(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? (Map) value : null;
    }

    public static List getList(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof List ? (List) value : null;
    }

    public static String getString(Map map, String key) {
        Object value = map == null ? null : map.get(key);
        // Any non-null value becomes text, so an Integer 5 gives "5".
        return value == null ? null : value.toString();
    }

    public static String getString(Map map, String defaultValue, String[] path) {
        Object value = get(map, path);
        return value == null ? defaultValue : value.toString();
    }

    public static int getInt(Map map, String[] path) {
        return getInt(map, 0, path);
    }

    public static int getInt(Map map, int defaultValue, String[] path) {
        Object value = get(map, path);
        if (value instanceof Number) {
            // Fractions are truncated and longs wrap, so 2.9 gives 2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Blanks around the digits are allowed, so " 12 " gives 12, while "1.5" falls to
                // the default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(Map map, boolean defaultValue, String[] path) {
        Object value = get(map, path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // 0.5 truncates to 0 and so gives false.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            // Any other string, such as "no", gives false rather than the default.
            return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "1".equals(s);
        }
        return defaultValue;
    }

    /**
     * A Date value as it is, or a String in the plist date form "yyyy-MM-dd'T'HH:mm:ss'Z'" (UTC)
     * or "yyyy-MM-dd".
     */
    public static Date getDate(Map map, Date defaultValue, String[] path) {
        Object value = get(map, path);
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof String) {
            // The longest pattern comes first because SimpleDateFormat.parse may stop before the
            // end of the text. If "yyyy-MM-dd" were tried first, it would also accept a string
            // with a time and lose the time.
            String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
            for (String pattern : patterns) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                try {
                    return format.parse((String) value);
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        return defaultValue;
    }

    /**
     * An empty path returns the map itself; a null map, a non-map step or a missing key gives
     * null.
     */
    private static Object get(Map map, String[] path) {
        Object current = map;
        for (String key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map) current).get(key);
        }
        return current;
    }
}
