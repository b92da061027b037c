/*
 * Opens the chat partner's profile, taken from the chat page's chatData, when the received-side
 * avatar of a PrivateNoteCell is tapped.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.view.View;

class ReceiveAvatarClickListener implements View.OnClickListener {
    final PrivateNoteCell cell;

    ReceiveAvatarClickListener(PrivateNoteCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        cell.openProfile(cell.chatActivity.chatData);
    }
}
