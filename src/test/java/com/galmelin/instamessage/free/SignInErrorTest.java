package com.galmelin.instamessage.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * sign-in errors: the wrong-password banner (on the third failure when signed out), the retry
 * dialog when the user refuses on the sign-in page, and the account service refusing the sign-in,
 * which closes the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInErrorTest extends SignInHarness {

    @Test
    public void wrongPasswordRefusalAndFailedSignIn() throws Exception {
        MainActivity activity = startApp();
        WebView web = openLogin(activity);
        submit(web, "ann", "wrong", "login");
        submit(web, "ann", "wrong", "login");
        waitFor(() -> true);
        assertFalse(shown(activity, R.id.banner_layout));
        submit(web, "ann", "wrong", "login");
        waitFor(() -> shown(activity, R.id.banner_layout));

        submit(web, "ann", "", "cancel");
        tapDialog(activity, R.string.login_error, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> webView(activity) != null && webView(activity) != web);
        assertTrue(shown(activity, R.id.web_layout));

        // a code already spent (a second tap): the account service cannot exchange it
        String redirect = post(shadowOf(webView(activity)).getLastLoadedUrl(), "ann", "ann-pass", "login");
        String code = Uri.parse(redirect).getQueryParameter("code");
        assertEquals(200, server.instagram.exchangeCode(Collections.singletonMap("code", code)).code);
        go(webView(activity), redirect);
        tapDialog(activity, R.string.login_error, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !shown(activity, R.id.web_layout));
        assertTrue(shown(activity, R.id.tv_startbutton));
        assertFalse(AccountManager.isLoggedIn());
    }
}
