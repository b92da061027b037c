package com.galmelin.instamessage.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A5: an account intent has the session validated: a session ended by a sign-in elsewhere signs out
 * silently; a frozen account shows the report alert, whose Appeal writes to support, then signs out.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends SignInHarness {

    @Test
    public void kickedOutThenFrozen() throws Exception {
        signUpElsewhere(server, "ann");
        MainActivity activity = startApp();
        signIn(activity, "ann");
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        Intent kickout = new Intent(activity, MainActivity.class).putExtra("act", "ac-kickout");

        signUpElsewhere(server, "ann");
        app.newIntent(new Intent(kickout));
        waitFor(() -> shown(activity, R.id.tv_startbutton));
        assertFalse(AccountManager.isLoggedIn());
        assertNull(dialog(activity, R.string.logged_out));

        signIn(activity, "ann");
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        String uid = server.state.igUserByName("ann").id;
        server.state.setAccountStatus(server.state.mainOfInstagramUser(uid).mid, "AccountFreeze");
        app.newIntent(new Intent(kickout));
        tapDialog(activity, R.string.report_alert_text, DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.matches("\\[Appeal\\] \\d{4}-\\d\\d-\\d\\d-ann-" + uid));
        waitFor(() -> shown(activity, R.id.tv_startbutton));
        assertFalse(AccountManager.isLoggedIn());
    }
}
