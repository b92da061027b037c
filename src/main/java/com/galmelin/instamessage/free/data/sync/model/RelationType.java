/*
 * Integer codes for how two users are related, with INIT as unset. fromCode returns null for
 * unmatched codes, and toString prints the code.
 */
package com.galmelin.instamessage.free.data.sync.model;

public enum RelationType {
    INIT(Integer.MIN_VALUE),
    UNKNOW(0),
    CONTACT(1),
    FRIEND(2);

    public int code;

    RelationType(int code) {
        this.code = code;
    }

    public static RelationType fromCode(int code) {
        for(RelationType s: values()) {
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
