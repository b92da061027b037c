/*
 * Flips a PrivateNoteCell's fold state through toggleFold when either note layout is tapped.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.view.View;

class ToggleFoldListener implements View.OnClickListener {
    final PrivateNoteCell cell;

    ToggleFoldListener(PrivateNoteCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        cell.toggleFold();
    }
}
