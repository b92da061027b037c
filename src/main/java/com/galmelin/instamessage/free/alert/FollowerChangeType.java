/*
 * Change kinds for follower tracking; value is stored with the alarm and picks the numbered
 * notification text.
 */
package com.galmelin.instamessage.free.alert;

public enum FollowerChangeType {
    FIRST(1),
    INCREASE(2),
    DECREASE(3);

    public int value;
    FollowerChangeType(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
