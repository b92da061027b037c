/*
 * Holds static settings in nested maps and lists, parsed from an assets file by the reader below
 * and looked up through getInstance. loadConfig replaces the whole tree only after a full parse;
 * on any failure the error is logged and the previous tree stays. The getters walk a key path
 * through get and convert the value, giving null, false, 0 or an empty collection when it is
 * missing. The reader works in two passes: it first collects non-blank lines with their indent,
 * then parseBlock, nested and scalar build the tree recursively while sharing one position cursor.
 */
package com.tormerio.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The libraries' static settings, read once from an assets file (config.ya, or config_d.ya against
 * the test servers) and looked up by a path of keys, e.g. getString("libAccount", "ServiceConfig", "AccountUrl").
 *
 * The file is written in a plain block form of YAML: "key: value" lines, nested maps by indentation
 * (two spaces), "- value" lines for list items, "#" comments. Scalars become Boolean (true/false),
 * Integer/Long (digits) or String (quotes stripped); map keys made of digits become Integers.
 */
public class ConfigManager {

    /**
     * Created lazily by getInstance.
     */
    private static ConfigManager instance;

    /**
     * Empty until a load succeeds, so lookups made before loading return the defaults.
     */
    private Map<Object, Object> config = new HashMap<Object, Object>();

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public void loadConfig(Context context, String assetName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            // Assigned only after parse returns, so a partly read file never replaces the tree.
            config = parse(in);
            Logger.log("ConfigManager", "loaded " + assetName);
        } catch (Exception e) {
            Logger.error("ConfigManager", "cannot load " + assetName + ": " + e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Keys are looked up as Strings, so a map key stored as an Integer (a digits-only key) cannot
     * be reached by a path. A missing key, or a non-map on the way, yields null.
     */
    private Object get(String... path) {
        Object current = config;
        for (String key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map) current).get(key);
        }
        return current;
    }

    public String getString(String... path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    /**
     * A stored Boolean is returned as it is; any other value counts only if its text is "true" in
     * any case.
     */
    public boolean getBoolean(String... path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && "true".equalsIgnoreCase(value.toString().trim());
    }

    public int getInt(String... path) {
        // Narrows the long by a plain cast, so 4294967297 becomes 1.
        return (int) getLong(path);
    }

    /**
     * Numbers are converted and text is parsed; missing or unparsable values give 0.
     */
    public long getLong(String... path) {
        Object value = get(path);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The list at the path, or an empty list. */
    public List getList(String... path) {
        Object value = get(path);
        // The empty default is a new list each call, so adding to it changes nothing stored.
        return value instanceof List ? (List) value : new ArrayList();
    }

    /** The map at the path, or an empty map. */
    public Map getMap(String... path) {
        Object value = get(path);
        return value instanceof Map ? (Map) value : new HashMap();
    }

    // ---- the plain YAML reader ----

    private static final class Line {
        /**
         * Count of leading spaces only; a tab ends the count.
         */
        final int indent;
        final String text;

        Line(int indent, String text) {
            this.indent = indent;
            this.text = text;
        }
    }

    static Map<Object, Object> parse(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        List<Line> lines = new ArrayList<Line>();
        String raw;
        while ((raw = reader.readLine()) != null) {
            String trimmed = raw.trim();
            // Only whole-line comments are skipped; text after "#" on a value line stays in the
            // value.
            if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.equals("---")) {
                continue;
            }
            int indent = 0;
            while (indent < raw.length() && raw.charAt(indent) == ' ') {
                indent++;
            }
            lines.add(new Line(indent, trimmed));
        }
        // A one-element array lets every recursive call advance the same read position.
        int[] pos = {0};
        if (lines.isEmpty()) {
            return new HashMap<Object, Object>();
        }
        Object root = parseBlock(lines, pos, lines.get(0).indent);
        // A file whose top level is a list yields an empty map.
        return root instanceof Map ? (Map<Object, Object>) root : new HashMap<Object, Object>();
    }

    private static Object parseBlock(List<Line> lines, int[] pos, int indent) {
        // The first line decides the block's kind: a leading "-" makes it a list.
        if (lines.get(pos[0]).text.startsWith("-")) {
            List<Object> list = new ArrayList<Object>();
            // The list ends at the first line with another indent or without "-".
            while (pos[0] < lines.size() && lines.get(pos[0]).indent == indent
                    && lines.get(pos[0]).text.startsWith("-")) {
                String item = lines.get(pos[0]).text.substring(1).trim();
                pos[0]++;
                if (item.length() == 0) {
                    // A bare "-" takes the deeper block below it as the item, or "" when none
                    // follows.
                    list.add(nested(lines, pos, indent));
                } else {
                    list.add(scalar(item));
                }
            }
            return list;
        }
        Map<Object, Object> map = new HashMap<Object, Object>();
        while (pos[0] < lines.size() && lines.get(pos[0]).indent == indent
                && !lines.get(pos[0]).text.startsWith("-")) {
            String text = lines.get(pos[0]).text;
            pos[0]++;
            int colon = text.indexOf(": ");
            String key;
            String value;
            if (colon >= 0) {
                key = text.substring(0, colon).trim();
                value = text.substring(colon + 2).trim();
            } else {
                // "Key:" leaves an empty value and so opens a nested block; a line without any
                // colon becomes a key with an empty value.
                key = text.endsWith(":") ? text.substring(0, text.length() - 1).trim() : text;
                value = "";
            }
            // For example, "10: x" stores the key as Integer 10, not "10".
            Object mapKey = key.matches("-?\\d+") ? (Object) Integer.valueOf(key) : unquote(key);
            map.put(mapKey, value.length() == 0 ? nested(lines, pos, indent) : scalar(value));
        }
        return map;
    }

    /** The block indented under the current line, or an empty string when there is none. */
    private static Object nested(List<Line> lines, int[] pos, int indent) {
        // Only a line indented deeper than the key belongs to it; otherwise the value is "".
        if (pos[0] < lines.size() && lines.get(pos[0]).indent > indent) {
            return parseBlock(lines, pos, lines.get(pos[0]).indent);
        }
        return "";
    }

    private static Object scalar(String value) {
        if (value.equals("true")) {
            return Boolean.TRUE;
        }
        if (value.equals("false")) {
            return Boolean.FALSE;
        }
        // At most 18 digits always fit in a long. "30000" becomes an Integer, "3000000000" a Long,
        // and 19 or more digits stay a String.
        if (value.matches("-?\\d{1,18}")) {
            long l = Long.parseLong(value);
            return (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
        }
        return unquote(value);
    }

    private static String unquote(String value) {
        // Quotes are stripped only when both ends carry the same kind; a lone "\"" is kept.
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
