/*
 * Handles the sign-in failure event that LoginScreen registers. It ignores the notification
 * arguments and shows a login-error confirm dialog whose OK action closes the login screen.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instafriends.R;

import java.util.Observable;
import java.util.Observer;

class LoginFailObserver implements Observer {
    final LoginScreen screen;

    LoginFailObserver(LoginScreen screen) {
        this.screen = screen;
    }

    @Override
    public void update(Observable o, Object arg) {
        screen.getHost().showConfirmDialog(0, R.string.login_error, R.string.ok, new LoginErrorDismissTask(this));
    }
}
