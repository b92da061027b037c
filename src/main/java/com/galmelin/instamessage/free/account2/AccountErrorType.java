/*
 * Kick-out reasons that handleSessionError derives from a session error and posts as event data.
 */
package com.galmelin.instamessage.free.account2;

public enum AccountErrorType {
    MainAccountNotFound_1001,
    AccountDeactive_1001,
    HasLogout_1001,
    SignupAgainRequired_1001,
    SessionError_1002,
    AccountFreeze_1006,
    Unknown_1002,
}
