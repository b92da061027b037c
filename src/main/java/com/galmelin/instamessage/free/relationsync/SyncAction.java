/*
 * Actions with codes 1, 2 and -1. FriendSyncManager switches on the constants, not the codes.
 */
package com.galmelin.instamessage.free.relationsync;

public enum SyncAction {
    ADD_CONTACT(1), ADD_FRIEND(2), DELETE_FRIEND(-1);

    public int code;

    private SyncAction(int code) {
        this.code = code;
    }
}
