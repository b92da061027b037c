/*
 * Maps where a contact came from to integer codes, with INIT meaning unset and UNKNOWN meaning -1.
 */
package com.galmelin.instamessage.free.data.sync.model;

public enum ContactSource {
    INIT(Integer.MIN_VALUE),
    UNKNOWN(-1),
    NONE(0),
    /**
     * Codes are not in declaration order, so fromCode matches by value rather than ordinal; for
     * example, 300 yields BI_FOLLOW and an unlisted 250 yields null.
     */
    ADD_FRIEND(600),
    BI_LIKE(500),
    BI_CHAT(400),
    BI_FOLLOW(300),
    INVITE_ACTIVE(200),
    INVITE_PASSIVE(100);

    public int code;

    ContactSource(int code) {
        this.code = code;
    }

    public static ContactSource fromCode(int code) {
        for(ContactSource s: values()) {
            if(s.code == code) {
                return s;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
