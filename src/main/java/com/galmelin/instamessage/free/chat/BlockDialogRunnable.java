/*
 * Runnable given to the block alert dialog; running it calls the menu's runPendingActions, which
 * starts the block request.
 */
package com.galmelin.instamessage.free.chat;

class BlockDialogRunnable implements Runnable {
    final BlockClickListener blockClick;

    BlockDialogRunnable(BlockClickListener blockClick) {
        this.blockClick = blockClick;
    }

    @Override
    public void run() {
        this.blockClick.chatMenu.runPendingActions();
    }
}
