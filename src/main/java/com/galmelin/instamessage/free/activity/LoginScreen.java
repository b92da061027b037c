/*
 * Panel that runs a web-based sign-in. onCreate registers observers for the sign-in success,
 * sign-in failure and kicked-out events, attaches LoginStateListener to AuthManager, and loads the
 * login page into the web layout through runPendingActions. Auth events then drive the progress,
 * back-button and loading views. Wrong-password events raise failureCount and can slide in a
 * banner through a chain of small tasks and listeners. Package-private fields let those helpers
 * share state, and destroy detaches the listener and logs out of AuthManager.
 */
package com.galmelin.instamessage.free.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.instagram.api.AuthEventListener;
import com.tormerio.instagram.api.AuthManager;
import com.tormerio.instagram.api.AuthRole;
import com.eltevia.events.MainApplication;
import com.eltevia.navigation.DismissState;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.view.Gravity;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.OffsetType;
import com.eltevia.view.ViewAnimator;

import java.util.HashMap;
import java.util.Map;

public class LoginScreen extends Panel {
    /**
     * Banner slid in by showBanner after wrong passwords; it is package-private so the banner
     * tasks can animate and hide it.
     */
    final View bannerLayout;
    final View progressLayout;
    final View backLayout;
    final TextView promptText;
    final HSIMImageView screenshotView;

    private final View backButton;
    private ViewGroup webLayout;
    String loginId;

    /**
     * Wrong-password count for the current page load; LoginStateListener increments it and
     * runPendingActions resets it to 0.
     */
    int failureCount = 0;

    private boolean stopped = false;

    /**
     * True once an auth code has arrived; while it is set, a finished page load keeps the progress
     * view instead of restoring the back button.
     */
    boolean authenticating = false;

    /**
     * One instance per screen, so destroy removes the same listener that onCreate added.
     */
    private final AuthEventListener authListener = new LoginStateListener(this);

    private static boolean sLoginRunning = false;
    public static boolean sEnabled = false;

    public LoginScreen(Context context) {
        super(context, R.layout.login);
        // The panel starts out dismissable; LoginStateListener switches it to DISABLED once
        // authentication succeeds.
        setDismissState(DismissState.DISMISS);
        View rootView = getRootView();

        bannerLayout = rootView.findViewById(R.id.banner_layout);
        progressLayout = rootView.findViewById(R.id.progress_layout);
        backLayout = rootView.findViewById(R.id.back_layout);
        backButton = rootView.findViewById(R.id.iv_login_back);
        promptText = (TextView) rootView.findViewById(R.id.tv_loginprompt);
        screenshotView = (HSIMImageView) rootView.findViewById(R.id.iv_shot);
        webLayout = (ViewGroup) getRootView().findViewById(R.id.web_layout);
        // Color 0 is fully transparent, so the view adds no background of its own.
        screenshotView.setBackgroundColor(0);
    }

    private void showBannerDelayed(final int delayMS) {
        // delayMS reaches showBanner as its timeout, so it sets how long the banner stays before
        // sliding out, not a wait before it appears.
        IMApplication.runOnMainThread(new DelayedBannerTask(this, delayMS));
    }

    /**
     * Logged-in users get the banner on the first wrong password, with timeout 0, so it stays up.
     * Other users get it on the third, and it slides out after 5000 ms. Example: a count of 3 with
     * no login shows the banner and hides it after 5 s.
     */
    void handleLoginFailure(final int mFailureCount) {

        // The event is ended on each wrong password, not only on the first.
        FlurryReporter.endEvent("Login_Failed_PasswordNotMatch");

        if (AccountManager.isLoggedIn()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("result", "mistake");
            FlurryReporter.logEvent("Token_Invalid_Alert_Login_Button_Clicked", params);

            if (mFailureCount == 1) {
                showBannerDelayed(0);
            }

        } else {

            if (mFailureCount == 3) {
                FlurryReporter.endEvent("Code_Reset_Banner_Show");
                showBannerDelayed(5000);
            }
        }

    }

    /**
     * Clears per-attempt state before reloading the page, so a retry starts at zero failures and
     * page loads can hide the progress view again. loginId records the uid current at this point;
     * UserInfoObserver later passes it to onLoginResult.
     */
    final void runPendingActions() {
        failureCount = 0;
        authenticating = false;
        loginId = AccountManager.getCurrentUid();
        AuthManager.getInstance().showLogin(webLayout, AuthRole.SERVER);
    }

    /**
     * Only logs the event; callers close the panel themselves.
     */
    final void onLoginCancelled() {
        // canceled, should track the event
        if (AccountManager.isLoggedIn()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("result", "cancel");
            FlurryReporter.logEvent("Token_Invalid_Alert_Login_Button_Clicked", params);
        }
    }

    /**
     * Unlike the dialog from LoginFailObserver, this dialog's OK action restarts the login instead
     * of closing the screen.
     */
    final void showLoginError() {
        getHost().showConfirmDialog(0, R.string.login_error, R.string.ok, new LoginRetryTask(this));
    }

    /**
     * Slides the banner up 43 dp over 300 ms. With timeoutMS above 0, the end listener waits
     * timeoutMS and then slides the banner back and hides it. With 0 the banner stays shown.
     */
    void showBanner(final int timeoutMS) {
        bannerLayout.setVisibility(View.VISIBLE);
        ViewAnimator animator = new ViewAnimator(bannerLayout, 300L);
        animator.setOffsetY(PanelActivity.dpToPx(-43.0F), Gravity.ORIGIN, OffsetType.RELATIVE);
        if (timeoutMS > 0) {
            animator.setListener(new BannerShowCallback(this, timeoutMS));
        }
        addViewHandler(animator);
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // Sign-in success, sign-in failure and kicked-out events each get their own observer that
        // holds this screen.
        MainApplication.eventBus.register(this, "LIB_ACCOUNT_SIGNIN_SUCCESS", new UserInfoObserver(this));

        MainApplication.eventBus.register(this, "LIB_ACCOUNT_SIGNIN_FAIL", new LoginFailObserver(this));

        MainApplication.eventBus.register(this, "LIB_ACCOUNT_KICKED_OUT", new AccountFreezeObserver(this));

        backButton.setOnClickListener(new LoginBackClickListener(this));

        // Hidden until authentication succeeds, when LoginStateListener shows it with the loading
        // prompt.
        screenshotView.setVisibility(View.GONE);

        AuthManager.getInstance().addEventListener(authListener);

        // Runs after addEventListener, so events from this first page load can reach
        // LoginStateListener.
        runPendingActions();

    }

    @Override
    public boolean handleBackPress() {
        // Logs the cancel before the base class handles the back press.
        onLoginCancelled();
        return super.handleBackPress();
    }

    @Override
    public void destroy() {
        stopped = true;
        // The listener is removed before logout, so any auth events that logout raises no longer
        // reach this screen.
        AuthManager.getInstance().removeEventListener(authListener);
        AuthManager.getInstance().logout();
        AppUtils.hideKeyboard(getContext(), backLayout);
        super.destroy();
    }

}
