/*
 * Callback that ChatMenu.onBlocked invokes after a block has succeeded and been saved locally.
 */
package com.galmelin.instamessage.free.chat;

interface ChatMenuCallback {
    void onMenuAction();
}
