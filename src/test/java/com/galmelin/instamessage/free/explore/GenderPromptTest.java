/*
 * Takes the error path of the gender filter. ann's profile is never completed, so picking the boy
 * option must show the alert with filter_no_gender_content and leave the explore filter at
 * Gender.DEFAULT.
 */
package com.galmelin.instamessage.free.explore;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** Error path: choosing a gender with an incomplete profile brings the complete-your-profile prompt. */
@RunWith(RobolectricTestRunner.class)
public class GenderPromptTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        appUser(server, "ann", Double.NaN, 0, null);
        appUser(server, "mike", Double.NaN, 0, "m");
        appUser(server, "fran", Double.NaN, 0, "f");
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void incompleteProfileGetsThePrompt() throws Exception {
        MainActivity activity = signedIn("ann");
        tap(activity, R.id.rl_tab_explore);
        click(icon(activity, R.drawable.selector_filter));
        // Nothing fills ann's profile, so this choice hits the completeness check.
        tap(activity, R.id.rl_radio_boy);
        assertEquals(activity.getString(R.string.filter_no_gender_content),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The filter keeps DEFAULT, so the rejected choice is not applied.
        assertEquals(Gender.DEFAULT, tabs(activity).getExplorePage().getFilter().getGender());
    }

}
