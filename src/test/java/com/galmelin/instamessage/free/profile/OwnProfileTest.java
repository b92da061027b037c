/*
 * Signs in as ann for the first time and closes the create-profile page through
 * ProfileSupport.signedIn. It then checks that the server record got the default gender, that the
 * profile tab shows name, credits, like count, cover and basic info, and that tapping the credits
 * cell opens the credits page.
 */
package com.galmelin.instamessage.free.profile;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.activity.MainTabsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.State;

/** P5 (create profile after the first sign-up) and P1 (own profile tab). */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest extends SignInHarness {

    @Test
    public void createProfileThenOwnProfileTab() throws Exception {
        MainActivity activity = startApp();
        MainTabsController tabs = ProfileSupport.signedIn(activity, "ann");
        State.IgUser ann = server.state.igUserByName("ann");
        // The create-profile page was closed with Done and nothing changed, so the stored gender
        // must be that page's default.
        assertEquals(CreateProfilePage.getDefaultGender(), server.state.appUser(ann.id).optString("gender"));

        tabs.selectProfileTab();
        waitFor(() -> shown(activity, R.id.tv_credits_count) && shown(activity, R.id.tv_fullname));
        assertEquals("ann Example", text(activity, R.id.tv_fullname));
        assertEquals(String.valueOf(AccountManager.getCredits()), text(activity, R.id.tv_credits_count));
        assertEquals("0", text(activity, R.id.tv_like_count)); // nobody likes ann yet
        assertTrue(shown(activity, R.id.tv_like_count) && shown(activity, R.id.iv_profile_cover));
        assertTrue(shown(activity, R.id.tv_gender_content)); // the basic-info section

        ProfileSupport.clickUp(activity.findViewById(R.id.tv_credits_count)); // the credits cell opens the credits page
        // Any of the three views counts: the page has opened whether its load has finished, is
        // still running or has failed.
        ProfileSupport.await(() -> shown(activity, R.id.credits_content) || shown(activity, R.id.pb_credits) || shown(activity, R.id.rl_refresh_fail));
    }

    /**
     * Reads a view's text as a String; the id must belong to a TextView or the cast fails.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
