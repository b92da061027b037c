/*
 * Account kinds with fixed integer codes, plus lookups by code and by case-insensitive name.
 */
package com.tormerio.account.type;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import java.util.Locale;

public enum AccountType {
    UNKNOWN(-1),
    PHONE(0), FACEBOOK(1), INSTAGRAM(2), TWITTER(3), GOOGLE(4);

    /**
     * Filled once in the static block and keyed by code, so -1 maps to UNKNOWN.
     */
    private static final SparseArray typeMap = new SparseArray();

    static {
        for ( AccountType type : values() )
            typeMap.put(type.getCode(), type);
    }

    /**
     * Example: "Phone" gives PHONE and "email" gives UNKNOWN. A null argument throws
     * NullPointerException.
     */
    @SuppressLint("DefaultLocale")
    public static AccountType fromName(String type) {
        for (AccountType each : values()) {
            if (type.equalsIgnoreCase(each.name())) {
                return each;
            }
        }
        return UNKNOWN;
    }

    private int code;

    private AccountType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Locale.ENGLISH keeps the result independent of the device locale.
     */
    public String getLowerName() {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
