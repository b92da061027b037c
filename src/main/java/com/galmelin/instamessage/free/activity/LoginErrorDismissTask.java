/*
 * Confirm action of the sign-in failure dialog from LoginFailObserver: it makes the login screen
 * dismissable again, then closes it with dismissPanel(false).
 */
package com.galmelin.instamessage.free.activity;

import com.eltevia.navigation.DismissState;

class LoginErrorDismissTask implements Runnable {
    final LoginFailObserver owner;

    LoginErrorDismissTask(LoginFailObserver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.screen.setDismissState(DismissState.DISMISS);
        owner.screen.dismissPanel(false);
    }
}
