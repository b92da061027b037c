/*
 * Base type for sync records that share id, status, update time and sequence fields. parseCommon
 * reads each key separately and removes it after a successful read, so subclass parsers that run
 * afterwards see only the keys still unread.
 */
package com.galmelin.instamessage.free.data.sync.model;

import org.json.JSONObject;

public abstract class SyncItem {

    public String syncId;
    public ContactAction status;
    public long updateTime;
    public long sequenceId;
    public int retryCount;

    public SyncItem() {
        this.syncId = null;
        this.status = ContactAction.INIT;
        // The long fields start at Integer.MIN_VALUE, not Long.MIN_VALUE, and subclasses compare
        // against this same sentinel.
        this.updateTime = Integer.MIN_VALUE;
        this.sequenceId = Integer.MIN_VALUE;
        this.retryCount = 0;
    }

    public void parseCommon(JSONObject json) {
        if(json != null) {
            try {
                // A missing or mistyped key throws, is logged and leaves the field at its previous
                // value, so one bad key does not stop the others.
                syncId = json.getString("mid");
                json.remove("mid");
            } catch (Exception e) {
                com.tormerio.util.Logger.error(e.getLocalizedMessage());
            }
            try {
                // An unlisted status code makes status null, not INIT.
                status = ContactAction.fromCode(json.getInt("status"));
                json.remove("status");
            } catch (Exception e) {
                com.tormerio.util.Logger.error(e.getLocalizedMessage());
            }
            try {
                updateTime = json.getLong("u_time");
                json.remove("u_time");
            } catch (Exception e) {
                com.tormerio.util.Logger.error(e.getLocalizedMessage());
            }
            try {
                sequenceId = json.getLong("seq_id");
                json.remove("seq_id");
            } catch (Exception e) {
                com.tormerio.util.Logger.error(e.getLocalizedMessage());
            }
        }
    }
}
