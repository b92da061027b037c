/*
 * Outcomes a note send reports to its SendResultListener.
 */
package com.galmelin.instamessage.free.photoview;

public enum SendResult {
    Success,
    Fail,
    SenderBlocked,
    RecipientBlocked,
    InsufficientBalance
}
