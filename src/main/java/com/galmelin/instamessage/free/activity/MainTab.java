/*
 * Five tab identifiers; ordinal() runs from 0 for EXPLORER to 4 for SETTING.
 */
package com.galmelin.instamessage.free.activity;

public enum MainTab {

    EXPLORER,
    CHATS,
    FRIENDS,
    PROFILE,
    SETTING
}
