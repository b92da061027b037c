/*
 * Adds to the inherited delta sync the steps that also clear the local store: reset wipes the
 * interruption and id markers and deactivates the store, and a finished sync deletes all rows.
 */
package com.galmelin.instamessage.free.inbox;

public abstract class AbstractSyncTask extends DeltaSync {
    @Override
    public void resetFromSyncId(Long syncId) {
        interruptList.clear();
        lastMaxSeqId = Long.MIN_VALUE;
        lastSyncId = Long.MIN_VALUE;
        dataStore.setInactive();
        super.resetFromSyncId(syncId);
    }

    @Override
    protected void onSyncFinished() {
        dataStore.deleteAll();
    }

    protected void requestNextInterval() {
        dataStore.clearTable();
        interruptList.clear();
        lastSyncId = Long.MIN_VALUE;
        interruptList.save(prefsEditor, interruptDataKey, lastSyncIdKey, lastSyncId);
    }
}
