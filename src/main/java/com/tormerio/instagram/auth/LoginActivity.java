/*
 * Builds a username and password login screen entirely in code, runs a LoginTask with the entered
 * credentials and forwards its outcome to the session manager. A click validates the fields and
 * starts the task with this activity as listener. onAuthResult then either keeps the screen open
 * with an alert, when a successful login names a different user than the one currently logged in,
 * or hands the event to SessionManager and finishes. The resultDelivered flag links onAuthResult
 * to onDestroy, so on closing the manager gets either the forwarded result or a cancelLogin call.
 */
package com.tormerio.instagram.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.instagram.api.AuthEvent;
import com.tormerio.instagram.api.AuthManager;
import com.tormerio.instagram.impl.SessionManager;
import com.tormerio.push2.BaseActivity;

import java.io.IOException;
import java.io.InputStream;

public class LoginActivity extends BaseActivity implements OnClickListener, AuthListener {

    private LinearLayout rootLayout;
    /**
     * Task for the latest click; onDestroy cancels it and clears it.
     */
    private LoginTask authTask;
    /**
     * Alert banner toggled by setAlertVisible.
     */
    private RelativeLayout alertLayout;
    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * Re-enabled by onAuthResult on every event.
     */
    private Button loginButton;
    /**
     * Set just before a result is forwarded; tells onDestroy whether it must report a cancelled
     * login instead.
     */
    private boolean resultDelivered;

    /**
     * Reads the image from the class path rather than from Android resources, so the PNG must be
     * packaged at that path; returns null when it is absent.
     */
    private Bitmap loadBitmap(String fileName) {
        Bitmap bitmap = null;
        InputStream bitmapData = getClassLoader().getResourceAsStream(fileName);
        if(bitmapData != null) {
            Options opts = new Options();
            // Integer division scales the image down on low-density screens. 160 dpi gives 2 (half
            // size), 240 or 320 dpi give 1, and 480 dpi gives 0, which BitmapFactory treats like
            // 1.
            opts.inSampleSize = 320 / Resources.getSystem().getDisplayMetrics().densityDpi;
            try {
                bitmap = BitmapFactory.decodeStream(bitmapData, null, opts);
            } finally {
                try {
                    bitmapData.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        return bitmap;
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden banner takes no room and the form moves up.
     */
    private void setAlertVisible(boolean value) {
        if(value) {
            alertLayout.setVisibility(View.VISIBLE);
        }
        else {
            alertLayout.setVisibility(View.GONE);
        }
    }

    private void startAuth(String userName, String password) {
        authTask = new LoginTask();
        // The listener is attached before login, so the task's result reaches onAuthResult.
        authTask.setListener(this);
        authTask.login(userName, password);
    }

    @Override
    public void onAuthResult(AuthEvent event, AuthBase task) {

        // Every event, success or not, frees the button for another try.
        loginButton.setEnabled(true);

        switch(event.getEventType()) {
        case AUTH_SUCCEEDED:
            // enforce to login the same user
            String currentLoginUser = AuthManager.getInstance().getCurrentUsername();
            // The cast holds only for tasks started by startAuth, which are LoginTask instances.
            String inputUser = ((LoginTask) task).getUserName();
            // TextUtils.equals treats two nulls as equal. A null current user against a typed name
            // counts as a mismatch and keeps the screen open.
            if(!TextUtils.equals(currentLoginUser, inputUser)) {
                setAlertVisible(true);
                break;
            }
            // same user: deliver the result like any other event

        default:
            // Set before forwarding and finishing, because finish leads to onDestroy, which would
            // otherwise also report a cancelled login.
            resultDelivered = true;
            // Uses the existing manager instance, so the manager must already exist before this
            // screen gets a result.
            SessionManager.getExistingInstance().onAuthResult(event, task);
            finish();
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only emptiness is checked, so input made of spaces passes and is sent exactly as typed.
        if((TextUtils.isEmpty(usernameInput.getText().toString()) || TextUtils.isEmpty(passwordInput.getText().toString()))) {
            setAlertVisible(true);
        } else {
            startAuth(usernameInput.getText().toString(), passwordInput.getText().toString());
            // Disabled right after starting, so repeated clicks cannot start parallel tasks before
            // a result arrives.
            loginButton.setEnabled(false);
            setAlertVisible(false);
        }
    }

    /**
     * Closes this screen on a broadcast whose action is "FinishSDKPrivateView" and ignores any
     * other action. Closing this way runs onDestroy, which reports a cancelled login when no
     * result was forwarded.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("FinishSDKPrivateView")) {
                LoginActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole screen is a vertical stack built in code: title bar image, hidden alert
        // banner, credentials panel and background image.
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);

        ImageView navibar = new ImageView(this);
        navibar.setImageBitmap(loadBitmap("com/tormerio/instagram/auth/res/instagram_sdk_login_navibar.png"));
        // FIT_XY stretches the bar image to the full width without keeping its aspect ratio.
        navibar.setScaleType(ScaleType.FIT_XY);
        LinearLayout.LayoutParams navibarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(navibar, navibarParams);

        alertLayout = new RelativeLayout(this);
        // Starts hidden; setAlertVisible shows it on empty input or on a user mismatch after a
        // successful login.
        alertLayout.setVisibility(View.GONE);

        ImageView alertTitleBg = new ImageView(this);
        alertTitleBg.setImageBitmap(loadBitmap("com/tormerio/instagram/auth/res/instagram_sdk_alert_title_bg.png"));
        RelativeLayout.LayoutParams alertTitleBgParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        alertLayout.addView(alertTitleBg, alertTitleBgParams);

        TextView alertTitle = new TextView(this);
        alertTitle.setText("Please input the current account.");
        alertTitle.setTextColor(Color.RED);
        alertTitle.setTextSize(15);
        RelativeLayout.LayoutParams alertLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        alertLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        alertLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        alertLayout.addView(alertTitle, alertLayoutParams);
        LinearLayout.LayoutParams alertPanelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(alertLayout, alertPanelParams);

        // A background image and the form panel share one RelativeLayout, so the centered panel is
        // drawn over the image.
        RelativeLayout userPasswordLayout = new RelativeLayout(this);
        ImageView userPasswordBg = new ImageView(this);
        userPasswordBg.setImageBitmap(loadBitmap("com/tormerio/instagram/auth/res/instagram_sdk_login_account_bg.png"));
        RelativeLayout.LayoutParams userPasswordBgParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        userPasswordLayout.addView(userPasswordBg, userPasswordBgParams);

        LinearLayout userPasswordPanel = new LinearLayout(this);
        userPasswordPanel.setBackgroundColor(Color.TRANSPARENT);
        userPasswordPanel.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams userPasswordPanelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        userPasswordPanelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        userPasswordPanelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        LinearLayout usernameLayout = new LinearLayout(this);
        usernameLayout.setOrientation(LinearLayout.HORIZONTAL);
        usernameLayout.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams usernameLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView usernameTitle = new TextView(this);
        usernameTitle.setText("Username:");
        usernameTitle.setTextColor(Color.BLACK);
        usernameTitle.setTextSize(14);
        LinearLayout.LayoutParams usernameTitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        usernameLayout.addView(usernameTitle, usernameTitleParams);
        usernameInput = new EditText(this);
        usernameInput.setBackgroundDrawable(new BitmapDrawable(loadBitmap("com/tormerio/instagram/auth/res/instagram_sdk_input_.png")));
        usernameInput.setSingleLine();
        // Input width and margins are raw pixel values, so the form's size on screen changes with
        // display density.
        LinearLayout.LayoutParams usernameInputParams = new LinearLayout.LayoutParams(
                422,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        usernameInputParams.setMargins(50, 0, 0, 0);
        usernameLayout.addView(usernameInput, usernameInputParams);
        userPasswordPanel.addView(usernameLayout, usernameLayoutParams);

        LinearLayout passwordLayout = new LinearLayout(this);
        passwordLayout.setOrientation(LinearLayout.HORIZONTAL);
        passwordLayout.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams passwordLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordLayoutParams.setMargins(0, 30, 0, 0);
        TextView passwordTitle = new TextView(this);
        passwordTitle.setText("Password:");
        passwordTitle.setTextColor(Color.BLACK);
        passwordTitle.setTextSize(14);
        LinearLayout.LayoutParams passwordTitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordLayout.addView(passwordTitle, passwordTitleParams);
        passwordInput = new EditText(this);
        passwordInput.setBackgroundDrawable(new BitmapDrawable(loadBitmap("com/tormerio/instagram/auth/res/instagram_sdk_input_.png")));
        passwordInput.setSingleLine();
        // Combining the text class with the password variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        LinearLayout.LayoutParams passwordInputParams = new LinearLayout.LayoutParams(
                422,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        passwordInputParams.setMargins(50, 0, 0, 0);
        passwordLayout.addView(passwordInput, passwordInputParams);
        userPasswordPanel.addView(passwordLayout, passwordLayoutParams);

        loginButton = new Button(this);
        loginButton.setBackgroundDrawable((new BitmapDrawable(loadBitmap("com/tormerio/instagram/auth/res/instagram_sdk_login_button.png"))));
        loginButton.setText("Log in");
        loginButton.setTextColor(Color.WHITE);
        loginButton.setTextSize(13);
        loginButton.setOnClickListener(this);
        // Fixed 226 by 70 pixel button, pushed to the right edge of the panel by its gravity.
        LinearLayout.LayoutParams loginButtonParams = new LinearLayout.LayoutParams(226, 70);
        loginButtonParams.setMargins(0, 30, 0, 0);
        loginButtonParams.gravity = Gravity.RIGHT;
        userPasswordPanel.addView(loginButton, loginButtonParams);
        userPasswordLayout.addView(userPasswordPanel, userPasswordPanelParams);
        LinearLayout.LayoutParams userPasswordLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(userPasswordLayout, userPasswordLayoutParams);

        ImageView loginbg = new ImageView(this);
        loginbg.setImageBitmap(loadBitmap("com/tormerio/instagram/auth/res/instagram_sdk_login_bg.png"));
        // FIT_XY stretches the background to the full width below the form.
        loginbg.setScaleType(ScaleType.FIT_XY);
        LinearLayout.LayoutParams loginBgParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.addView(loginbg, loginBgParams);

        setContentView(rootLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the task and detaching the listener keeps a result that arrives later from
        // reaching this destroyed activity.
        if(authTask != null) {
            authTask.cancelAuth();
            authTask.removeListener(this);
            authTask = null;
        }
        // Without a forwarded result, for example when the user leaves with back or the finish
        // broadcast arrives, the manager is told the login was cancelled.
        if(!resultDelivered) {
            SessionManager.getExistingInstance().cancelLogin();
        }
        super.onDestroy();
    }
}
