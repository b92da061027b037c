/*
 * Reads a sticker group's settings from the config.plist under a ResourceGroup's folder and serves
 * them, plus the group's tab icons, to callers. When the plist is missing or empty every field
 * keeps its default: 2 rows, 4 columns, capacity Integer.MAX_VALUE, no delete button, index 0 and
 * a null type. The Context is kept for the later icon loads.
 */
package com.tormerio.emoticon.view.group;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tormerio.emoticon.EmoticonType;
import com.tormerio.emoticon.EmoticonUtils;

import java.util.Map;

public class GroupConfig {
    
    private int groupIndex = 0;
    private String resourcePath = "";
    private String formatVersion = "";
    private String groupName = "";
    private String displayName = "";
    private EmoticonType emoticonType;
    private int pageRow = 2;
    private int pageColumn = 4;
    private int capacity = Integer.MAX_VALUE;
    private boolean deleteButton = false;

    private Context context;

    public GroupConfig(Context context, ResourceGroup rg) {
        this.context = context;
        Map map = EmoticonUtils.loadAssetPlist(context, rg.resourcePath + "config.plist");
        if (map != null && !map.isEmpty()) {
            // The index is taken from the ResourceGroup only when the plist loaded, so an
            // unreadable group reports 0.
            groupIndex = rg.groupIndex;
            formatVersion = EmoticonUtils.getString(map, "FormatVersion");
            groupName = EmoticonUtils.getString(map, "GroupName");
            displayName = EmoticonUtils.getString(map, "DisplayName");
            emoticonType = EmoticonType.fromValue(EmoticonUtils.getInt(map, "EmoticonType"));
            // The icon folder comes from the plist's own ResourcePath, not from the folder the
            // plist was read from.
            resourcePath = EmoticonUtils.getString(map, "ResourcePath");
            pageRow = EmoticonUtils.getInt(map, "PageRow");
            pageColumn = EmoticonUtils.getInt(map, "PageColumn");
            capacity = EmoticonUtils.getInt(map, "Capacity");
            deleteButton = EmoticonUtils.getBoolean(map, "DeleteButton");
        }
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public EmoticonType getEmoticonType() {
        return emoticonType;
    }

    public int getPageRow() {
        return pageRow;
    }

    public int getPageColumn() {
        return pageColumn;
    }

    public int getCapacity() {
        return capacity;
    }

    public boolean isDeleteButton() {
        return deleteButton;
    }

    /**
     * Both icons load enabled from resourcePath; with the default empty path they resolve to bare
     * file names.
     */
    public Drawable getIcon () {
        return EmoticonUtils.loadDrawable(context, resourcePath + "icon.png", true);
    }

    public Drawable getSelectedIcon() {
        return EmoticonUtils.loadDrawable(context, resourcePath + "icon_selected.png", true);
    }

}
