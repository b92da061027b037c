/*
 * Integer codes for chat kinds, with INIT as unset. fromCode returns null for any unmatched code,
 * and toString prints the code.
 */
package com.galmelin.instamessage.free.model.chat;

public enum ChatType{
    INIT(Integer.MIN_VALUE),
    NORMAL(0),
    HELLO_BOX(1);

    public int code;

    ChatType(int code) {
        this.code = code;
    }

    public static ChatType fromCode(int code) {
        for(ChatType t: values()) {
            if(t.code == code) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
