/*
 * Names each payload kind a profile can receive; toString returns the label rather than the
 * constant name.
 */
package com.galmelin.instamessage.free.data.sync.model;

public enum PayloadType {
    LIKE_PASSIVE("LIKE_PASSIVE"),
    LIKE_ACTIVE("LIKE_ACTIVE"),
    CONTACT_PASSIVE("CONTACT_PASSIVE"),
    CONTACT_ACTIVE("CONTACT_ACTIVE"),
    /**
     * The plus variants reuse the plain labels, so LIKE_PLUS_PASSIVE and LIKE_PASSIVE print the
     * same string.
     */
    LIKE_PLUS_PASSIVE("LIKE_PASSIVE"),
    LIKE_PLUS_ACTIVE("LIKE_ACTIVE"),
    INVITE_PASSIVE("INVITE_PASSIVE"),
    ADD_INVITE_PASSIVE("ADD_INVITE_PASSIVE"),
    FRIEND_ACTIVE("FRIEND_ACTIVE"),
    FRIEND_PASSIVE("FRIEND_PASSIVE"),
    BLOCK_ACTIVE("BLOCK_ACTIVE"),
    BLOCK_PASSIVE("BLOCK_PASSIVE");

    public String label;

    PayloadType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
