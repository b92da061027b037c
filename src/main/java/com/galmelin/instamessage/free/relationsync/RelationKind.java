/*
 * Relation kinds with codes 10 and 20. FriendSyncManager compares the constants, not the codes.
 */
package com.galmelin.instamessage.free.relationsync;

public enum RelationKind {
    CONTACT(10), FRIEND(20);

    public int code;

    private RelationKind(int code) {
        this.code = code;
    }
}
