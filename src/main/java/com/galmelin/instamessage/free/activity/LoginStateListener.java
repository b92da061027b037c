/*
 * Turns AuthManager events into LoginScreen changes. Page loads switch between the progress view
 * and the back button. Success shows a loading state, locks the panel and passes the auth code to
 * the account manager. Failure shows a retry dialog, and wrong passwords feed the failure counter.
 */
package com.galmelin.instamessage.free.activity;

import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account2.AccountManager;
import com.tormerio.instagram.api.AuthEvent;
import com.tormerio.instagram.api.AuthEventListener;
import com.eltevia.navigation.DismissState;

class LoginStateListener implements AuthEventListener {
    final LoginScreen screen;

    LoginStateListener(LoginScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onAuthEvent(AuthEvent event) {
        switch (event.getEventType()) {
            // The extra info is cast to String, so for this event it must carry the auth code;
            // dismissing stays disabled while the code is processed.
            case AUTH_SUCCEEDED:
                screen.bannerLayout.setVisibility(View.GONE);
                screen.backLayout.setVisibility(View.GONE);
                screen.progressLayout.setVisibility(View.VISIBLE);
                screen.promptText.setText(R.string.loading_loginihs);
                screen.screenshotView.setVisibility(View.VISIBLE);
                screen.setDismissState(DismissState.DISABLED);
                screen.authenticating = true;
                AccountManager.getInstance().setAuthCode((String) event.getExtraInfo());
                break;
            case AUTH_FAILED:
                screen.showLoginError();
                break;
            case WEBVIEW_START_LOAD:
                screen.progressLayout.setVisibility(View.VISIBLE);
                screen.backLayout.setVisibility(View.INVISIBLE);
                break;
            case WEBVIEW_FINISH_LOAD:
                // Skipped after success, so a later page load cannot bring the back button back
                // over the loading view.
                if (!screen.authenticating) {
                    screen.progressLayout.setVisibility(View.INVISIBLE);
                    screen.backLayout.setVisibility(View.VISIBLE);
                    FlurryReporter.endEvent("Login_webviewDidLoadFinished");
                }
                break;
            case ENTER_WRONG_PASSWORD:
                // The count is raised before the call, so the first wrong password passes 1.
                screen.failureCount++;
                screen.handleLoginFailure(screen.failureCount);
                break;
        }
    }
}
