/*
 * Sync item that parses only the shared fields of SyncItem.
 */
package com.galmelin.instamessage.free.data.sync.model;

import org.json.JSONObject;

public class LikeSyncItem extends SyncItem {


    public LikeSyncItem() {
        super();
    }

    @Override
    public void parseCommon(JSONObject json) {
        super.parseCommon(json);
    }
}
