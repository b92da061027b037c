package com.galmelin.instamessage.free.activity;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.AccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.State;
import stubs.server.StubServer;

/** A11: the side bar's daily check-in (motivation/dailycheckin) and the check-in alert it brings. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
    StubServer server;
    State.IgUser me;

    @Before
    public void start() throws Exception {
        server = SignInHarness.startServer("me");
        me = appUser(server, "me", Double.NaN, 0, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void checkInGrantsCreditsAndShowsTheAlert() throws Exception {
        MainActivity activity = signedIn("me");
        tap(activity, R.id.iv_button);
        tapText(activity, R.string.earn_free_credit_daily);
        waitFor(() -> shown(activity, R.id.tv_dialog_done));
        int credits = server.state.mainOfInstagramUser(me.id).credits;
        assertTrue(credits > 0);
        assertEquals(credits, AccountManager.getCredits());
        TextView title = (TextView) activity.findViewById(R.id.textView1);
        assertEquals(activity.getString(R.string.check_in_alert_title, credits), title.getText().toString());
        tap(activity, R.id.tv_dialog_done);
        settle();
        assertFalse(shown(activity, R.id.tv_dialog_done));
    }
}
