/*
 * Holds one configured emoticon group: its parsed config, its type info, its data source and the
 * manager that owns it. EmoticonManager fills in everything except the manager after construction.
 */
package com.tormerio.emoticon;

import com.tormerio.emoticon.view.group.GroupConfig;
import com.tormerio.emoticon.view.group.ResourceGroup;
import com.tormerio.emoticon.source.EmoticonDataSource;

public class EmoticonGroup {
    public EmoticonDataSource content;
    public ResourceGroup config;
    final EmoticonManager manager;
    public GroupConfig typeInfo;

    public EmoticonGroup(EmoticonManager emoticonManager) {
        this.manager = emoticonManager;
    }
}
