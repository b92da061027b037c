/*
 * Kinds of settings rows; SettingsItem.isEnabled switches on them.
 */
package com.galmelin.instamessage.free.settings;

enum SettingType {
    LIKED,
    BLOCKED,
    CHAT_BUBBLES,
    PUSH_NOTIFICATION,
    HIDE_MODE,
    FEEDBACK,
    LOGOUT;
}
