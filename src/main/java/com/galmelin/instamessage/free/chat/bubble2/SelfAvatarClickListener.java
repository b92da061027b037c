/*
 * Opens the account holder's own profile, taken from AccountManager.getProfile, when the sent-side
 * avatar of a PrivateNoteCell is tapped.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.view.View;

import com.galmelin.instamessage.free.account.AccountManager;

class SelfAvatarClickListener implements View.OnClickListener {
    final PrivateNoteCell cell;

    SelfAvatarClickListener(PrivateNoteCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        cell.openProfile(AccountManager.getProfile());
    }
}
