/*
 * Maps the stored integer codes -1, 0, 1 and 2 to the source of a gender value. fromValue returns
 * null for any other code, so 3 gives null.
 */
package com.tormerio.profile;

public enum GenderSource {
    NO_VALUE(-1),
    BEHAVIOR(0),
    IMAGE_RECOGNITION(1),
    INPUT(2);

    private int value = -1;

    private GenderSource(int value) {
        this.value = value;
    }

    public static GenderSource fromValue(int value) {
        switch (value) {
            case -1:
                return NO_VALUE;
            case 0:
                return BEHAVIOR;
            case 1:
                return IMAGE_RECOGNITION;
            case 2:
                return INPUT;
            default:
                return null;
        }
    }
}
