package com.galmelin.instamessage.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A3: sign in with Instagram from the start screen: sign-in page, account service sign-up, profile
 * saved; a first sign-up opens the create-profile page, whose Done leads to the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SignInHarness {

    @Test
    public void firstSignUpThenMainTabs() throws Exception {
        MainActivity activity = startApp();
        signIn(activity, "ann");
        waitFor(() -> shown(activity, R.id.profile_linearlayout));
        String uid = server.state.igUserByName("ann").id;
        assertTrue(AccountManager.isLoggedIn());
        assertEquals(uid, AccountManager.getProfile().attributes.uid);
        assertEquals("ann", AccountManager.getProfile().attributes.username);
        assertFalse(shown(activity, R.id.rl_tab_explore));

        tapIconBeside(activity, R.string.create_profile);
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        assertFalse(shown(activity, R.id.profile_linearlayout));
        String gender = server.state.appUser(uid).optString("gender");
        assertFalse(gender.isEmpty());
        assertEquals(gender, AccountManager.getProfile().attributes.gender);
    }
}
