/*
 * Click handler for the login back button: it closes the login panel, then logs a cancel event if
 * a user is still logged in.
 */
package com.galmelin.instamessage.free.activity;

import android.view.View;

class LoginBackClickListener implements View.OnClickListener {
    final LoginScreen screen;

    LoginBackClickListener(LoginScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.dismissPanel(false);
        screen.onLoginCancelled();
    }
}
