/*
 * Signs a user in with the server from SignInHarness, then signs out through Settings and checks
 * that three places agree: the server marks that main account logged out, AccountManager has no
 * session, and the "config" preferences hold no login user name.
 */
package com.galmelin.instamessage.free;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings, Sign out, OK: the account service ends the session, the prefs are wiped, the start screen shows. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends SignInHarness {

    @Test
    public void signOutFromSettings() throws Exception {
        // Signing up on the account service first makes this a returning user, so the test waits
        // for the explore tab.
        signUpElsewhere(server, "ann");
        MainActivity activity = startApp();
        signIn(activity, "ann");
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        // Read before signing out; the logged-out flag is checked on this record afterwards.
        String mid = server.state.mainOfInstagramUser(server.state.igUserByName("ann").id).mid;

        signOut(activity);
        assertTrue(server.state.main(mid).loggedOut);
        assertFalse(AccountManager.isLoggedIn());
        assertNull(activity.getSharedPreferences("config", 0).getString("loginUserName", null));
    }
}
