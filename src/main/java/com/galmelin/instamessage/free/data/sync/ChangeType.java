/*
 * Enumerates kinds of change with integer codes: fromCode maps a code back to its constant, and
 * toString prints the bare code. INIT's Integer.MIN_VALUE marks a change not yet set.
 */
package com.galmelin.instamessage.free.data.sync;

public enum ChangeType {
    INIT(Integer.MIN_VALUE),
    DELETE(0),
    INSERT(1);

    public int code;

    ChangeType(int code) {
        this.code = code;
    }

    public static ChangeType fromCode(int code) {
        for(ChangeType l: values()) {
            if(l.code == code) {
                return l;
            }
        }
        return null;
    }


    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
