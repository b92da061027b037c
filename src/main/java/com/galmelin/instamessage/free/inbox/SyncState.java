/*
 * Lifecycle states of a DeltaSync run, as posted in SyncStatus.
 */
package com.galmelin.instamessage.free.inbox;

public enum SyncState {
    SYNC_INIT,
    SYNC_RUNNING,
    SYNC_FINISHED,
    SYNC_CANCEL,
    SYNC_FAILED
}
