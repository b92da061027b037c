/*
 * Runs one signed-in session through three ways the account service can end it. Each check starts
 * when the app gets an intent whose "act" extra is "ac-kickout", or the foreground event after
 * revoked tokens. The server's state is changed between phases: a newer session, a frozen status,
 * or the Instagram account bound to another main account. Each phase must end on the start screen
 * with AccountManager signed out, and the next sign-in depends on the previous phase clearing the
 * frozen status.
 */
package com.galmelin.instamessage.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.eltevia.events.MainApplication;
import com.tormerio.util.ConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.server.State;

/**
 * an account intent has the session validated: a session ended by a sign-in elsewhere signs out
 * silently; a frozen account shows the report alert, whose Appeal writes to support, then signs out
 * (also when met while signing in again from the re-login screen over the tabs);
 * an Instagram account bound to another main account shows the logged-out dialog, then signs out.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends SignInHarness {

    @Test
    public void kickedOutThenFrozen() throws Exception {
        signUpElsewhere(server, "ann");
        MainActivity activity = startApp();
        signIn(activity, "ann");
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        // Each delivery below wraps this in a new Intent copy rather than passing the same object
        // again.
        Intent kickout = new Intent(activity, MainActivity.class).putExtra("act", "ac-kickout");

        // A second sign-up for the same user opens a newer session on the account service, which
        // ends the app's session before the kickout intent arrives.
        signUpElsewhere(server, "ann");
        app.newIntent(new Intent(kickout));
        waitFor(() -> shown(activity, R.id.tv_startbutton));
        assertFalse(AccountManager.isLoggedIn());
        // Null shows this sign-out is silent, with no logged-out dialog.
        assertNull(dialog(activity, R.string.logged_out));

        signIn(activity, "ann");
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        String uid = server.state.igUserByName("ann").id;
        // The frozen status makes the next session check show the report alert.
        server.state.setAccountStatus(server.state.mainOfInstagramUser(uid).mid, "AccountFreeze");
        app.newIntent(new Intent(kickout));
        // The positive button (Appeal) starts a mail intent before signing out.
        tapDialog(activity, R.string.report_alert_text, DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject is "[Appeal] " then a date shaped as four-digit year and two-digit month and
        // day, then the username and Instagram user id joined by hyphens.
        assertTrue(subject, subject.matches("\\[Appeal\\] \\d{4}-\\d\\d-\\d\\d-ann-" + uid));
        waitFor(() -> shown(activity, R.id.tv_startbutton));
        assertFalse(AccountManager.isLoggedIn());

        // frozen while signing in again from the re-login screen over the tabs: the same appeal, then signed out
        String mid = server.state.mainOfInstagramUser(uid).mid;
        // Clearing the status lets the next sign-in reach the tabs.
        server.state.setAccountStatus(mid, null);
        // a user's pause: the start button ignores a tap within 500 ms of the last
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        signIn(activity, "ann");
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        // Revoked tokens make the foreground check show the invalid-token alert; its negative
        // button opens the sign-in page over the tabs.
        server.state.revokeTokens(uid);
        MainApplication.eventBus.post("HSIM_APP_ENTER_FOREGROUND");
        tapDialog(activity, R.string.alertIGMInvalidAccessToken_text, DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadedUrl() != null);
        assertTrue(shown(activity, R.id.web_layout));
        // Frozen only after the re-login page has loaded, so the freeze is met while signing in
        // again.
        server.state.setAccountStatus(mid, "AccountFreeze");
        submit(webView(activity), "ann", "ann-pass", "login");
        waitFor(() -> dialog(activity, R.string.report_alert_text) != null);
        assertTrue(dialog(activity, R.string.report_alert_text).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        tapDialog(activity, R.string.report_alert_text, DialogInterface.BUTTON_POSITIVE);
        subject = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.matches("\\[Appeal\\] \\d{4}-\\d\\d-\\d\\d-ann-" + uid));
        waitFor(() -> shown(activity, R.id.tv_startbutton));
        // The tabs under the re-login screen are gone too.
        assertFalse(shown(activity, R.id.rl_tab_explore));
        assertFalse(AccountManager.isLoggedIn());

        // ann's Instagram account is bound to bob's main account (bind with force_bind)
        server.state.setAccountStatus(mid, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        signIn(activity, "ann");
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        // A second Instagram user signed up gives a second main account, with its own mid and
        // session id.
        server.state.addInstagramUser("bob", "bob-pass", "bob Example");
        signUpElsewhere(server, "bob");
        State.MainAccount bob = server.state.mainOfInstagramUser(server.state.igUserByName("bob").id);
        ConfigManager config = ConfigManager.getInstance();
        // The same authorize page that signUpElsewhere builds, with the redirect address encoded
        // by Uri.encode.
        String page = "https://api.instagram.com/oauth/authorize/?client_id=" + config.getString("InstagramSDK", "ClientID")
                + "&redirect_uri=" + Uri.encode(config.getString("InstagramSDK", "RedirectURI")) + "&response_type=code";
        // The code in the redirect is a fresh auth code for the first user's Instagram account.
        String code = Uri.parse(post(page, "ann", "ann-pass", "login")).getQueryParameter("code");
        Map<String, String> form = new HashMap<String, String>();
        // Sent under the second account's session, force_bind set to 1 binds the first user's
        // Instagram account to it.
        form.put("content", new JSONObject().put("mid", bob.mid).put("sesn_id", bob.sesnId).put("force_bind", 1)
                .put("tp_info", new JSONObject().put("acnt_typ", "instagram").put("auth_code", code)).toString());
        form.put("signature", "elsewhere");
        // Meta code 200 shows the bind was accepted before the app is asked to check its session.
        assertEquals(200, server.accountService.call("bind", form).getJSONObject("meta").getInt("code"));
        app.newIntent(new Intent(kickout));
        // Unlike the first phase, this ending shows the logged-out dialog and signs out only after
        // its positive button.
        waitFor(() -> dialog(activity, R.string.logged_out) != null);
        assertTrue(dialog(activity, R.string.logged_out).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        tapDialog(activity, R.string.logged_out, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shown(activity, R.id.tv_startbutton));
        assertFalse(AccountManager.isLoggedIn());
    }
}
