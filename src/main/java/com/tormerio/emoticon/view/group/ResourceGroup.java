/*
 * Reads a group's asset folder and index from a map; GroupConfig prefixes the folder to
 * config.plist.
 */
package com.tormerio.emoticon.view.group;

import java.util.Map;

public class ResourceGroup {
    
    private final String groupIndexKey = "GroupIndex";
    private final String resourcePathKey = "RecourcePath";
    public String resourcePath = "";
    public int groupIndex = 0;
    
    public ResourceGroup(Map map) {
        resourcePath = map.get(resourcePathKey).toString();
        // A non-numeric index throws NumberFormatException.
        groupIndex = Integer.parseInt(map.get(groupIndexKey).toString());
    }

}
