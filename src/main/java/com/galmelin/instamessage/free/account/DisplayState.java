/*
 * Three display states; each new UserProfile starts at NOTDEAL.
 */
package com.galmelin.instamessage.free.account;

public enum DisplayState {
    SHOW, NOTSHOW, NOTDEAL
}
