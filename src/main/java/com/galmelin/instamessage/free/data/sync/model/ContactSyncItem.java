/*
 * Holds the contact state of one profile, built from both directions of a contact payload.
 * parseSync first runs the shared parser, then reads relation, action and source keys, removing
 * each one it reads. It stores them in the contact fields for the active payload type or the like
 * fields for the passive one. Fields still at Integer.MIN_VALUE or INIT have never been filled, so
 * later parses only overwrite the side their payload type selects.
 */
package com.galmelin.instamessage.free.data.sync.model;

import com.galmelin.instamessage.free.inbox.RBoxManager;

import org.json.JSONObject;

public class ContactSyncItem extends SyncItem {

    public RelationType relation;
    private long lastUpdateTime;
    public int pending;

    public long contactTime;
    public ContactAction contactAction;
    public ContactSource contactSource;

    public long likeTime;
    public ContactAction likeAction;
    public ContactSource likeSource;

    public ContactSyncItem() {
        this.relation = RelationType.INIT;
        this.lastUpdateTime = Integer.MIN_VALUE;
        this.pending = Integer.MIN_VALUE;
        this.contactTime = Integer.MIN_VALUE;
        this.contactAction = ContactAction.INIT;
        this.contactSource = ContactSource.INIT;
        this.likeTime = Integer.MIN_VALUE;
        this.likeAction = ContactAction.INIT;
        this.likeSource = ContactSource.INIT;
    }

    /**
     * Unset times stay at Integer.MIN_VALUE, so the max picks whichever side has been filled; for
     * example, contact 5 and unset like gives 5.
     */
    public long getLatestTime() {
        return Math.max(contactTime, likeTime);
    }

    public void parseSync(JSONObject json, PayloadType payloadType) {
        // Must run first: it sets updateTime, which the pending check below compares, and it
        // consumes "status", which the action fallback reads.
        super.parseCommon(json);
        if(json != null) {
            // 1 when the item was updated after login, 0 otherwise
            if(RBoxManager.getInstance().loginTime != null && RBoxManager.getInstance().loginTime < updateTime) {
                pending = 1;
            } else {
                pending = 0;
            }

            try {
                relation = RelationType.fromCode(json.getInt("type"));
                json.remove("type");
            } catch (Exception e) {
                com.tormerio.util.Logger.error(e.getLocalizedMessage());
            }

            // These locals start at the unset sentinels and stay there if every key below is
            // missing.
            int action = Integer.MIN_VALUE;
            ContactSource source = ContactSource.INIT;

            // parseCommon has already read and removed "status" into the status field.
            try {
                // If "status" carried an unknown code, status is null, and the exception is logged
                // with action left at Integer.MIN_VALUE.
                action = status.code;
            } catch (Exception e) {
                com.tormerio.util.Logger.error(e.getLocalizedMessage());
            }

            // "contact_status" overrides the status fallback when present; for example, status 1
            // with contact_status 0 gives action 0 and so REMOVE.
            try {
                action = json.getInt("contact_status");
                json.remove("contact_status");
            } catch (Exception e) {
                com.tormerio.util.Logger.error(e.getLocalizedMessage());
            }

            try {
                source = ContactSource.fromCode(json.getInt("source"));
                json.remove("source");
            } catch (Exception e) {
                com.tormerio.util.Logger.error(e.getLocalizedMessage());
            }

            // Like the action, "contact_source" wins over "source" when both exist, and an
            // unlisted code makes source null.
            try {
                source = ContactSource.fromCode(json.getInt("contact_source"));
                json.remove("contact_source");
            } catch (Exception e) {
                com.tormerio.util.Logger.error(e.getLocalizedMessage());
            }

            // Any other payload type, such as the friend types, leaves both sides unchanged and
            // only recomputes sequenceId below.
            if(payloadType == PayloadType.CONTACT_ACTIVE) {
                contactTime = sequenceId;
                contactAction = ContactAction.fromCode(action);
                contactSource = source;
            } else if(payloadType == PayloadType.CONTACT_PASSIVE) {
                likeTime = sequenceId;
                likeAction = ContactAction.fromCode(action);
                likeSource = source;
            }
            // sequenceId is replaced by the larger side time; for example, active seq 5 then
            // passive seq 9 leaves sequenceId at 9.
            sequenceId = Math.max(contactTime, likeTime);
        }
    }
}
