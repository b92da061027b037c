/*
 * Implements the method-less SyncListener while holding its owning RelationStore.
 */
package com.galmelin.instamessage.free.relationsync;

class RelationStoreListener implements SyncListener {
    final RelationStore store;

    RelationStoreListener(RelationStore store) {
        this.store = store;
    }
}
