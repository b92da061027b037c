/*
 * Mutable state and relation pair that is posted with sync status events.
 */
package com.galmelin.instamessage.free.inbox;

import com.galmelin.instamessage.free.data.sync.model.PayloadType;

public class SyncStatus {
    public SyncState state;
    public PayloadType relation;

}
