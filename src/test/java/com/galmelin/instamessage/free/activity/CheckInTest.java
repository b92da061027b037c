/*
 * Signs in as me, opens the side bar, taps the daily check-in entry and waits for the check-in
 * alert. It then checks that the credits the stub server granted equal the app's credit count and
 * appear in the alert title, and that tapping done closes the alert.
 */
package com.galmelin.instamessage.free.activity;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.AppUserTest;
import com.galmelin.instamessage.free.account.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the side bar's daily check-in (motivation/dailycheckin) and the check-in alert it brings. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest extends AppUserTest {

    @Test
    public void checkInGrantsCreditsAndShowsTheAlert() throws Exception {
        MainActivity activity = signedIn("me");
        tap(activity, R.id.iv_button);
        tapText(activity, R.string.earn_free_credit_daily);
        waitFor(() -> shown(activity, R.id.tv_dialog_done));
        // Credits are read from the server's main account behind me's Instagram id; a positive
        // value shows the check-in actually granted some.
        int credits = server.state.mainOfInstagramUser(me.id).credits;
        assertTrue(credits > 0);
        assertEquals(credits, AccountManager.getCredits());
        TextView title = (TextView) activity.findViewById(R.id.textView1);
        // The expected title is the check_in_alert_title string formatted with that same credit
        // count.
        assertEquals(activity.getString(R.string.check_in_alert_title, credits), title.getText().toString());
        tap(activity, R.id.tv_dialog_done);
        settle();
        // The done view is checked only after settle(), so the dismissal has had its chance to
        // run.
        assertFalse(shown(activity, R.id.tv_dialog_done));
    }
}
