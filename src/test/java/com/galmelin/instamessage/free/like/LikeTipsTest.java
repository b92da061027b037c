/*
 * Seeds three app users and signs in as ann. Opening the first Popular profile must show the Like
 * tip and set LikeTipDidShow in the device preferences; a like must then show the Like+ tip and
 * set LikePlusTipDidShow. Both tips are closed by tapping. The test then goes back and opens a
 * second profile, where the Like tip must not appear. Text is found with findViewsWithText over
 * the decor view, and a tip is closed through its nearest ancestor that has a click listener.
 */
package com.galmelin.instamessage.free.like;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.explore.PopularTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** L3: the Like tip shows on the first profile with a like button, the Like+ tip after the first like; each only once. */
@RunWith(RobolectricTestRunner.class)
public class LikeTipsTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        appUser(server, "ann", Double.NaN, 0, null);
        appUser(server, "bob", Double.NaN, 0, "m");
        appUser(server, "cat", Double.NaN, 0, "f");
        locationProviders(false);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void likeAndLikePlusTipsShowOnce() throws Exception {
        MainActivity activity = signedIn("ann");
        PopularTest.openPopularProfile(activity, 0);
        waitFor(() -> textShown(activity, R.string.chat_send_them_like_tip));
        // The flag is set once the tip has shown, and it is what keeps the tip from showing again.
        assertTrue(AccountManager.getDevicePreferences().getBoolean("LikeTipDidShow", false));
        tapText(activity, R.string.chat_send_them_like_tip); // a tap closes the tip
        waitFor(() -> !textShown(activity, R.string.chat_send_them_like_tip));

        click((View) activity.findViewById(R.id.layout_unlike).getParent());
        waitFor(() -> shown(activity, R.id.iv_likeplustip_bg));
        assertTrue(AccountManager.getDevicePreferences().getBoolean("LikePlusTipDidShow", false));
        // The background image may have no listener of its own, so the click goes to the nearest
        // ancestor that has one.
        click(closable(activity.findViewById(R.id.iv_likeplustip_bg)));
        waitFor(() -> !shown(activity, R.id.iv_likeplustip_bg));

        // settle after going back lets the navigation finish before the next profile opens.
        activity.onBackPressed();
        settle();
        PopularTest.openPopularProfile(activity, 1); // another profile: no tip again
        waitFor(() -> shown(activity, R.id.layout_unlike));
        // The extra settle gives any delayed tip the chance to appear before asserting that it is
        // absent.
        settle();
        assertFalse(textShown(activity, R.string.chat_send_them_like_tip));
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT gathers views whose text contains the string,
     * ignoring case; a match counts only if it is shown.
     */
    static boolean textShown(MainActivity activity, int text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks up the parents until a view has a click listener or the parent is no longer a View,
     * and returns the topmost view when none has a listener.
     */
    static View closable(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }
}
