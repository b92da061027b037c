/*
 * Reports a cleared birthday, or a chosen year, zero-based month and day.
 */
package com.galmelin.instamessage.free.profile.body.edit;

public interface DatePickCallback {
    void onDateCleared();

    void onDateSet(int year, int month, int day);
}
