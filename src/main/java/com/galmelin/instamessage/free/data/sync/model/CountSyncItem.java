/*
 * Sync item whose count is a 0 or 1 flag derived from timestamps; it does not read a count from
 * the payload.
 */
package com.galmelin.instamessage.free.data.sync.model;

import com.galmelin.instamessage.free.inbox.RBoxManager;

import org.json.JSONObject;

public class CountSyncItem extends SyncItem {


    public int count;

    public CountSyncItem() {
        super();
        this.count = Integer.MIN_VALUE;
    }

    @Override
    public void parseCommon(JSONObject json) {
        super.parseCommon(json);
        if(json != null) {
            // Count is 1 only when a login time is known and the item was updated after it; for
            // example, login 100 and u_time 150 gives 1.
            if(RBoxManager.getInstance().loginTime != null && RBoxManager.getInstance().loginTime < this.updateTime) {
                this.count = 1;
            } else {
                this.count = 0;
            }
        }
    }
}
