/*
 * Integer codes for the platform a profile belongs to, with INIT as unset. fromCode returns null
 * for an unknown code, and toString prints the code.
 */
package com.galmelin.instamessage.free.data.sync.model;

public enum Platform {
    INIT(Integer.MIN_VALUE),
    UNKNOW(0),
    INSTAGRAM(1),
    FACEBOOK(2);

    public int code;

    Platform(int code) {
        this.code = code;
    }

    public static Platform fromCode(int code) {
        for(Platform p: values()) {
            if(p.code == code) {
                return p;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
