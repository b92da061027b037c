/*
 * Progress panel that ChatMenu adds while a block or report request runs and removes in
 * hideProgress.
 */
package com.galmelin.instamessage.free.chat;

import android.content.Context;

import com.eltevia.navigation.Panel;

class TransparentProgressDialog extends Panel {
    final ChatMenu chatMenu;

    TransparentProgressDialog(ChatMenu chatMenu, Context context, int layoutId) {
        super(context, layoutId);
        this.chatMenu = chatMenu;
    }

    @Override
    public boolean handleBackPress() {
        return true;
    }
}
