/*
 * Handles the sign-in success event. It closes the login screen, and if the host is MainActivity
 * it passes the JSON user info and the uid stored at the last runPendingActions call to
 * onLoginResult.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.account.FlurryReporter;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

class UserInfoObserver implements Observer {
    final LoginScreen screen;

    UserInfoObserver(LoginScreen screen) {
        this.screen = screen;
    }

    @Override
    public void update(Observable o, Object arg) {
        screen.dismissPanel(false);
        if (screen.getHost() instanceof MainActivity) {
            ((MainActivity) screen.getHost()).onLoginResult((JSONObject) arg, screen.loginId);
            FlurryReporter.endEvent("Login_userInfo_isAvailable");
        }
    }
}
