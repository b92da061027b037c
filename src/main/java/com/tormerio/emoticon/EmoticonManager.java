/*
 * Loads the emoticon groups described in an asset plist and gives each one a data source chosen by
 * its type. It then answers item lookups across all groups. init must run before findItem or
 * getItemsByType, because both iterate groups, which stays null until a config loads. The last
 * group and view page indexes live in static fields and are mirrored to the EMOTICON_CONFIG
 * preferences. Recent items are submitted as download requests to a request queue.
 */
package com.tormerio.emoticon;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.emoticon.view.EmoticonItem;
import com.tormerio.emoticon.view.group.GroupConfig;
import com.tormerio.emoticon.view.group.ResourceGroup;
import com.tormerio.emoticon.source.EmoticonDataSource;
import com.tormerio.emoticon.source.RecentDataSource;
import com.tormerio.emoticon.source.StickerDataSource;
import com.tormerio.util.Logger;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.network.FileDownloadRequest;
import com.eltevia.network.ResponseListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EmoticonManager {
    /**
     * A single shared instance, created when the class loads.
     */
    private static final EmoticonManager instance = new EmoticonManager();
    /**
     * Static, so the value is shared; the defaults 1 and 0 match the fallback values that
     * loadPageIndexes passes to getInt.
     */
    public static int lastGroupPageIndex = 1;
    public static int lastViewPageIndex = 0;
    public ArrayList<EmoticonGroup> groups;
    private NetworkRequestQueue recentItems = new NetworkRequestQueue(10);

    public static EmoticonManager getInstance() {
        return instance;
    }

    private void loadConfig(Context context) {
        List<Map<String, Object>> items;
        Map<String, Object> all = EmoticonUtils.loadAssetPlist(context, "emoticon/config.plist");
        if (all != null) {
            try {
                // A missing key yields null. A value that is not a List throws ClassCastException,
                // which is caught and treated as no groups. In both cases groups keeps its earlier
                // value.
                items = (List) all.get("Groups");
            } catch (Exception e) {
                items = null;
            }
            if (items != null) {
                // A fresh list replaces any earlier one, so calling init again reloads the groups
                // instead of appending to them.
                this.groups = new ArrayList<>();
                for (Map<String, Object> item : items) {
                    EmoticonGroup group = new EmoticonGroup(this);
                    group.config = new ResourceGroup(item);
                    group.typeInfo = new GroupConfig(context, group.config);
                    // ANIMATED_STICKER matches no case, so such a group is added with null
                    // content, and findItem and getItemsByType skip it.
                    switch (group.typeInfo.getEmoticonType()) {
                        case RECENT:
                            group.content = new RecentDataSource(context, group.config, group.typeInfo);
                            break;
                        case EMOJI:
                            group.content = new EmoticonDataSource(context, group.config, group.typeInfo);
                            break;
                        case STICKER:
                            group.content = new StickerDataSource(context, group.config, group.typeInfo);
                            break;
                    }
                    this.groups.add(group);
                }
            }
        }
    }

    private void loadPageIndexes(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = context.getSharedPreferences("EMOTICON_CONFIG", 0);
        lastGroupPageIndex = sharedPreferences.getInt("LAST_GROUP_PAGE_INDEX", 1);
        lastViewPageIndex = sharedPreferences.getInt("LAST_VIEW_PAGE_INDEX", 0);
    }

    /**
     * Returns the first item whose key equals key, scanning groups in config order and skipping
     * RECENT groups and groups without content; returns null when nothing matches.
     */
    public EmoticonItem findItem(String key) {
        EmoticonItem item = null;
        Iterator<EmoticonGroup> it = this.groups.iterator();
        while (true) {
            if (!it.hasNext()) {
                item = null;
                break;
            }
            EmoticonGroup group = it.next();
            if (group.content != null && group.content.type != EmoticonType.RECENT) {
                Iterator<EmoticonItem> it2 = group.content.getEmoticons().iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    EmoticonItem next = it2.next();
                    if (next.getKey().equals(key)) {
                        item = next;
                        break;
                    }
                }
                // A match found by the inner loop ends the outer scan; otherwise item is still
                // null and the next group is tried.
                if (item != null) {
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Concatenates the items of every group whose content type equals emoticonType, in group
     * order. Duplicates across groups are kept, and the list is empty when no group matches.
     */
    public ArrayList<EmoticonItem> getItemsByType(EmoticonType emoticonType) {
        ArrayList<EmoticonItem> all = new ArrayList<>();
        Iterator<EmoticonGroup> it = this.groups.iterator();
        while (it.hasNext()) {
            EmoticonGroup group = it.next();
            if (group.content != null && group.content.type == emoticonType) {
                all.addAll(group.content.getEmoticons());
            }
        }
        return all;
    }

    /**
     * The config is loaded before the page indexes; both read through the given context.
     */
    public void init(Context context) {
        loadConfig(context);
        loadPageIndexes(context);
    }

    /**
     * The static fields are updated before persisting; commit writes the preferences
     * synchronously.
     */
    public void savePageIndexes(Context context, int groupIndex, int viewIndex) {
        lastGroupPageIndex = groupIndex;
        lastViewPageIndex = viewIndex;
        SharedPreferences.Editor edit = context.getSharedPreferences("EMOTICON_CONFIG", 0).edit();
        edit.putInt("LAST_GROUP_PAGE_INDEX", groupIndex);
        edit.putInt("LAST_VIEW_PAGE_INDEX", viewIndex);
        edit.commit();
    }

    public void addRecentItem(String type, String name, ResponseListener callback) {
        FileDownloadRequest item = new FileDownloadRequest(type, name, callback);
        this.recentItems.submit(item);
    }

    public String getServerName() {
        // Chosen only by the logger's debug flag.
        return Logger.isDebug() ? "Debug_S3" : "Release_CDN";
    }

    /**
     * Wipes the page-index preferences and the recent_emoticon preferences but leaves the static
     * page-index fields unchanged; a null context does nothing.
     */
    public void clearSavedData(Context context) {
        if (context != null) {
            context.getSharedPreferences("EMOTICON_CONFIG", 0).edit().clear().commit();
            context.getSharedPreferences("recent_emoticon", 0).edit().clear().commit();
        }
    }
}
