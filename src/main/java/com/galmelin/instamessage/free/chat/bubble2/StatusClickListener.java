/*
 * Resends an EmoticonCell's message when its status view is tapped. Nothing happens while no
 * message is bound.
 */
package com.galmelin.instamessage.free.chat.bubble2;

import android.view.View;

class StatusClickListener implements View.OnClickListener {
    final EmoticonCell cell;

    StatusClickListener(EmoticonCell cell) {
        this.cell = cell;
    }

    @Override
    public void onClick(View v) {
        if (cell.message != null) {
            cell.resend();
        }
    }
}
