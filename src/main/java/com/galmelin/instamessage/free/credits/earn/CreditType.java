/*
 * The kinds of earn-credits actions a row or sidebar item can represent.
 */
package com.galmelin.instamessage.free.credits.earn;

public enum CreditType {
    GO_PREMIUM,
    TONS_OF_CREDITS,
    INVITE_FRIENDS,
    DAILY_CHECK_IN,
    DOWNLOAD_APP
}
