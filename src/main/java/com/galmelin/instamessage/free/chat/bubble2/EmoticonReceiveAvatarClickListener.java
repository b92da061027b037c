/*
 * Opens the chat partner's profile, taken from the chat page's chatData, when the received-side
 * avatar of an EmoticonCell is tapped.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.view.View;

class EmoticonReceiveAvatarClickListener implements View.OnClickListener {
    final EmoticonCell cell;

    EmoticonReceiveAvatarClickListener(EmoticonCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        cell.openProfile(cell.chatActivity.chatData);
    }
}
