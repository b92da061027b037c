/*
 * Start-button handler that opens a new login panel. Rapid repeat taps are ignored. Only when no
 * login screen exists, or the last one is destroyed, does it log the click, log out the account
 * and add a new LoginScreen as a sub-panel.
 */
package com.galmelin.instamessage.free.activity;

import android.view.View;

import com.galmelin.instamessage.free.account.AccountManager;
import com.tormerio.analytics.AnalyticsAgent;
import com.eltevia.navigation.PanelState;
import com.eltevia.util.CommonUtils;

class StartButtonClickListener implements View.OnClickListener {
    final StartScreen screen;

    StartButtonClickListener(StartScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        if (!CommonUtils.isRapidCall()) {
            // Stops a second login panel from stacking over one that is still alive;
            // StartScreen.onShowing clears this reference.
            if ((screen.loginScreen == null) || (screen.loginScreen.getState() == PanelState.DESTROY)) {
                AnalyticsAgent.getInstance().logEvent("LoginWtihInstagram_Button_Clicked");
                AccountManager.logout();
                screen.loginScreen = new LoginScreen(screen.getContext());
                screen.addSubPanel(screen.loginScreen);

            }
        }
    }
}
