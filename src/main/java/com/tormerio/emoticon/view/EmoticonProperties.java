/*
 * Holds a sticker's metadata as a map with EmoticonType, EmoticonVersion, EmoticonName and a
 * nested EmoticonSize map of Width and Height. It can be filled from an EmoticonItem, wrap an
 * existing map, or be parsed from JSON, and toJson writes it back; the typed getters read the same
 * keys whichever way it was built. findMatchingItem turns stored metadata back into a loaded
 * sticker by searching the EmoticonManager singleton.
 */
package com.tormerio.emoticon.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.tormerio.emoticon.EmoticonManager;
import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.EmoticonUtils;
import com.tormerio.emoticon.view.EmoticonSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EmoticonProperties {


    private Map properties;

    /**
     * Stores the type as its int code. The size normally comes from the item's cached size;
     * fillSize is the fallback when that is null.
     */
    public EmoticonProperties(Context context, EmoticonItem item) {
        properties = new HashMap();
        Map map = properties;
        String key = "EmoticonType";
        map.put(key, item.getType().value);
        map = properties;
        key = "EmoticonVersion";
        map.put(key, item.getVersion());
        map = properties;
        key = "EmoticonName";
        map.put(key, item.getName());
        if (item.getSize(context) != null) {
            Map map1 = new HashMap();
            Integer integer = Integer.valueOf(item.getSize(context).width);
            map1.put("Width", integer);
            integer = Integer.valueOf(item.getSize(context).height);
            map1.put("Height", integer);
            properties.put("EmoticonSize", map1);
        } else {
            fillSize(context, item);
        }
    }

    /**
     * Uses the given map itself as the backing store, so later changes through either reference
     * are shared.
     */
    public EmoticonProperties(Map map) {
        properties = map;
    }


    /**
     * A missing or mistyped field ends parsing in the catch, leaving only the entries set before
     * it; a missing size is simply skipped.
     */
    public EmoticonProperties(JSONObject json) {
        try {
            properties = new HashMap();
            properties.put("EmoticonType", json.getInt("EmoticonType"));
            properties.put("EmoticonVersion", json.getString("EmoticonVersion"));
            properties.put("EmoticonName", json.getString("EmoticonName"));

            // JSON holds half the stored size
            if (json.optJSONObject("EmoticonSize") != null) {
                HashMap hashmap = new HashMap();
                // Example: a JSON width of 60 becomes 120 in the map.
                hashmap.put("Width", json.getJSONObject("EmoticonSize").getInt("Width") * 2);
                hashmap.put("Height", json.getJSONObject("EmoticonSize").getInt("Height") * 2);
                properties.put("EmoticonSize", hashmap);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds a size only when none is stored, measuring the item's full bitmap.
     */
    private void fillSize(Context context, EmoticonItem item) {
        if (EmoticonUtils.getMap(properties, "EmoticonSize") == null) {
            Bitmap bitmap = item.getBitmap(context);
            Map map = new HashMap();
            Integer integer = bitmap.getWidth();
            map.put("Width", integer);
            integer = bitmap.getHeight();
            map.put("Height", integer);
            properties.put("EmoticonSize", map);

        }
    }

    public Map getProperties() {
        return properties;
    }

    /**
     * Halves the stored size with integer division, so 121x80 is written as 60x40 and reads back
     * as 120x80. With no stored size the size lookup throws and the catch returns only type,
     * version and name.
     */
    public JSONObject toJson() {
        JSONObject emoticonProperties = new JSONObject();
        try {
            if (properties != null) {
                emoticonProperties.put("EmoticonType", getType().value);
                emoticonProperties.put("EmoticonVersion", getVersion());
                emoticonProperties.put("EmoticonName", getName());
                JSONObject size = new JSONObject();
                size.put("Width", getSize().width / 2);
                size.put("Height", getSize().height / 2);
                emoticonProperties.put("EmoticonSize", size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return emoticonProperties;

    }

    /**
     * Returns null when no EmoticonSize entry exists.
     */
    public EmoticonSize getSize() {
        EmoticonSize size = null;
        if (properties.containsKey("EmoticonSize")) {
            Map aMap = EmoticonUtils.getMap(properties, "EmoticonSize");
            size = new EmoticonSize(EmoticonUtils.getInt(aMap, "Width"), EmoticonUtils.getInt(aMap, "Height"));
        }
        return size;
    }

    public EmoticonType getType() {
        return EmoticonType.fromValue(EmoticonUtils.getInt(properties, "EmoticonType"));
    }

    public String getVersion() {
        return EmoticonUtils.getString(properties, "EmoticonVersion");
    }

    public String getName() {
        return EmoticonUtils.getString(properties, "EmoticonName");
    }

    /**
     * Compares the backing maps, so a plain Map with the same entries also counts as equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof EmoticonProperties) {
            return properties.equals(((EmoticonProperties) obj).properties);
        }
        if (obj instanceof Map) {
            return properties.equals(obj);
        }
        return false;
    }

    /**
     * Scans every loaded sticker and keeps the last one matching type, version and name; null when
     * none matches.
     */
    public EmoticonItem findMatchingItem() {
        EmoticonItem result = null;
        ArrayList<EmoticonItem> aList = EmoticonManager.getInstance().getItemsByType(EmoticonType.STICKER);
        Iterator iterator = aList.iterator();
        while (iterator.hasNext()) {
            EmoticonItem item = (EmoticonItem) iterator.next();
            if (item.getType() == getType() && item.getVersion().equals(getVersion()) && item.getName().equals(getName())) {
                result = item;
            }
        }
        return result;
    }


}
