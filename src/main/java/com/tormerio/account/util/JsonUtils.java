/*
 * The two methods recurse into each other, so nested objects become Maps and nested arrays become
 * ArrayLists at every depth. All other values, including JSONObject.NULL, pass through unchanged.
 */
package com.tormerio.account.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts JSON objects and arrays into maps and lists, recursively.
 */
public class JsonUtils {
    /**
     * Keeps element order and returns null for a null array. Example: [1,{"b":2},[3]] becomes [1,
     * {b=2}, [3]].
     */
    public static ArrayList toList(JSONArray array)
    {
        if ( array != null )
        {
            ArrayList list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                Object value = array.opt(i);
                if (value instanceof JSONObject) {
                    value = toMap((JSONObject) value);
                    list.add(value);
                }
                else if (value instanceof JSONArray)
                {
                    value = toList((JSONArray) value);
                    list.add(value);
                }
                else
                {
                    list.add(value);
                }
            }
            return list;
        }

        return null;
    }

    /**
     * Returns null for a null object. Key order is not kept because the result is a HashMap.
     */
    public static Map toMap(JSONObject object)
    {
        if ( object != null )
        {
            Iterator<String> iterator = object.keys();
            Map map = new HashMap();
            // The try wraps the whole loop, so a JSONException stops it and the map built so far
            // is returned.
            try {
                while (iterator.hasNext())
                {
                    String key = iterator.next();
                    Object value = object.get(key);
                    if (value instanceof JSONObject) {
                        map.put(key, toMap((JSONObject) value));
                    }
                    else if ( value instanceof  JSONArray )
                    {
                        map.put(key, toList((JSONArray) value));
                    }
                    else
                    {
                        map.put(key, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return map;
        }

        return null;
    }
}
