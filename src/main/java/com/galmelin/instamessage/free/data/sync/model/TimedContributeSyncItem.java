/*
 * Contribute item that copies its contribute value into effectiveContribute only for updates older
 * than the first sync time from RBoxManager.
 */
package com.galmelin.instamessage.free.data.sync.model;

import com.galmelin.instamessage.free.inbox.RBoxManager;

import org.json.JSONObject;

public class TimedContributeSyncItem extends ContributeSyncItem {
    public int effectiveContribute;
    public Boolean isActive;

    public TimedContributeSyncItem() {
        super();
        this.effectiveContribute = Integer.MIN_VALUE;
        this.isActive = null;
    }

    @Override
    public void parseCommon(JSONObject json) {
        super.parseCommon(json);
        long firstSyncTime = RBoxManager.getInstance().getFirstSyncTime();
        // For example, with first sync 1000, u_time 900 copies contribute, while u_time 1200
        // leaves effectiveContribute at its previous value.
        if (updateTime < firstSyncTime) {
            effectiveContribute = contribute;
        }
    }
}
