/*
 * Entry panel shown before sign-in. onCreate places the logo and start button relative to screen
 * height, sizes the button text by the length of its localized label, and makes the terms line
 * clickable. The start button's listener keeps the open login panel in loginScreen, so repeated
 * taps do not open another.
 */
package com.galmelin.instamessage.free.activity;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;

public class StartScreen extends Panel {

    LoginScreen loginScreen = null;

    public StartScreen(Context context) {
        super(context, R.layout.start);
    }

    @Override
    protected void onCreate() {
        final View rootView = getRootView();
        ImageView logo = (ImageView) rootView.findViewById(R.id.iv_start_name);
        TextView startButton = (TextView) rootView.findViewById(R.id.tv_startbutton);
        DisplayMetrics metrics = PanelActivity.getDisplayMetrics();


        RelativeLayout.LayoutParams logoLp = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        RelativeLayout.LayoutParams startButtonLp = (RelativeLayout.LayoutParams) startButton.getLayoutParams();
        // The logo's top margin is one ninth of screen height; for example, 1920 px gives 213 px.
        logoLp.setMargins(logoLp.leftMargin, metrics.heightPixels / 9, logoLp.rightMargin, logoLp.bottomMargin);
        // Multiplying before dividing keeps precision. For example, 1920 px with dpToPx(20.0F) =
        // 60 gives 1440 - 60 = 1380 px.
        startButtonLp.setMargins(startButtonLp.leftMargin, metrics.heightPixels * 3 / 4 - PanelActivity.dpToPx(20.0F), startButtonLp.rightMargin, startButtonLp.bottomMargin);

        logo.setLayoutParams(logoLp);
        startButton.setLayoutParams(startButtonLp);

        String startText = getContext().getString(R.string.startbutton_text);
        // Longer translated labels get smaller text: over 30 chars 13 dip, 26 to 30 chars 14 dip,
        // and otherwise 18 dip.
        if (startText.length() > 30) {
            startButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        } else if (startText.length() > 25) {
            startButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            startButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        startButton.setOnClickListener(new StartButtonClickListener(this));

        TextView agreementText = (TextView) rootView.findViewById(R.id.tv_agreement);
        String agreementString = "By using this app, you agree to the ";
        agreementString += "<a href='http://legal.example/terms-of-use.html'>Terms of Service</a>";
        agreementString += " and ";
        agreementString += "<a href='http://legal.example/privacy.html'>Privacy Policy</a>";
        agreementString += ".";
        Spanned agreementHtml = Html.fromHtml(agreementString);
        // LinkMovementMethod makes the anchors from Html.fromHtml respond to taps, not just render
        // as links.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(agreementHtml);


    }

    @Override
    protected void onShowing() {
        super.onShowing();
        // Clearing the reference when this panel shows again lets the next tap open a new login
        // panel, even if the old one never reached DESTROY.
        loginScreen = null;
    }

    @Override
    protected boolean handleBackPress() {
        // If the base class does not consume the back press, the host activity finishes; returning
        // true always claims the press.
        if (!super.handleBackPress()) {
            getHost().finish();
        }
        return true;
    }

}
