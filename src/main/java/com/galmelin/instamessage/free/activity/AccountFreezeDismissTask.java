/*
 * Closes the login screen reached through its AccountFreezeObserver: it sets DismissState.DISMISS
 * so the panel may close, then calls dismissPanel(false).
 */
package com.galmelin.instamessage.free.activity;

import com.eltevia.navigation.DismissState;

class AccountFreezeDismissTask implements Runnable {
    final AccountFreezeObserver owner;

    AccountFreezeDismissTask(AccountFreezeObserver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.screen.setDismissState(DismissState.DISMISS);
        owner.screen.dismissPanel(false);
    }
}
