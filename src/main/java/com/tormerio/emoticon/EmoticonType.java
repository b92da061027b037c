/*
 * Emoticon kinds with numeric codes. fromValue maps a code back to its kind and returns null for
 * an unknown code. getTypeName gives a name for every kind except RECENT, and toString returns the
 * code as text.
 */
package com.tormerio.emoticon;

public enum EmoticonType {
    RECENT(0),
    EMOJI(1),
    STICKER(2),
    ANIMATED_STICKER(3);
    
    public int value;

    EmoticonType(int v) {
        this.value = v;
    }

    public static EmoticonType fromValue(int v) {
        for (EmoticonType f : values()) {
            if (f.value == v) {
                return f;
            }
        }
        return null;
    }

    public static String getTypeName(EmoticonType type) {
        switch (type) {
            case EMOJI:
                return "emoji";
            case STICKER:
                return "staticsticker";
            case ANIMATED_STICKER:
                return "animatedsticker";
            default:
                // Only RECENT reaches this branch; a null type throws NullPointerException at the
                // switch instead.
                return null;
        }
    }

    public String toString() {
        return String.valueOf(this.value);
    }
}
