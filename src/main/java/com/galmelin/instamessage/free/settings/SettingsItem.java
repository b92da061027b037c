/*
 * Data for one settings row: its kind, title and optional description, which SettingsItemView
 * binds. isEnabled decides whether the row shows its "new" tag.
 */
package com.galmelin.instamessage.free.settings;

import com.galmelin.instamessage.free.chat.bubble.ChatBubbleSettingsView;

public class SettingsItem {
    public SettingType type;
    public String title;
    public String description;

    public SettingsItem(SettingType type, String title, String description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /**
     * Only HIDE_MODE and CHAT_BUBBLES consult a check; every other type returns false.
     */
    public boolean isEnabled() {
        boolean ret = false;
        switch(type) {
            case HIDE_MODE:
                ret = SettingsPage.shouldShowHideModeBadge();
                break;
            case CHAT_BUBBLES:
                ret = ChatBubbleSettingsView.needsSettingEntered();
                break;
        }
        return ret;
    }
}
