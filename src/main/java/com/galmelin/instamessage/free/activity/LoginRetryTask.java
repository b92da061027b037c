/*
 * OK action of the dialog from showLoginError: it makes the screen dismissable again, then
 * restarts login by reloading the login page.
 */
package com.galmelin.instamessage.free.activity;

import com.eltevia.navigation.DismissState;

class LoginRetryTask implements Runnable {
    final LoginScreen screen;

    LoginRetryTask(LoginScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        screen.setDismissState(DismissState.DISMISS);
        screen.runPendingActions();
    }
}
