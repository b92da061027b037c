/*
 * Maps the integer gender codes -1, 0 and 1 to constants. fromValue returns null for any other
 * code, so 2 gives null.
 */
package com.tormerio.profile;

public enum Gender {
    NO_VALUE(-1),
    FEMALE(0),
    MALE(1);

    private int value = -1;

    private Gender(int value) {
        this.value = value;
    }

    public static Gender fromValue(int value) {
        switch (value) {
            case -1:
                return NO_VALUE;
            case 0:
                return FEMALE;
            case 1:
                return MALE;
            default:
                return null;
        }
    }
}
