/*
 * Integer codes for a contact action, with INIT as the unset value. fromCode searches linearly and
 * returns null for any code without a constant. toString prints the code.
 */
package com.galmelin.instamessage.free.data.sync.model;

public enum ContactAction {
    INIT(Integer.MIN_VALUE),
    REMOVE(0),
    CREATE(1);

    public int code;

    ContactAction(int code) {
        this.code = code;
    }

    public static ContactAction fromCode(int code) {
        for(ContactAction s: values()) {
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
