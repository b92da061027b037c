/*
 * Signs in as a user with no location and turns the location providers on. After opening explore
 * and posting a fix near the second user, it waits for the ad banner to appear. It then taps the
 * banner, checks the market intent it started, and taps close. The method annotated with After
 * calls settle after each test.
 */
package com.galmelin.instamessage.free.explore;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** once explore has shown fresh data the banner slides in; it opens the market page, and closing it is remembered. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest extends SignInHarness {

    @Before
    public void start() throws Exception {
        // ann has no location (NaN latitude) and no gender; "near" is placed close to the fix
        // posted in the test, so explore has a result to show.
        appUser(server, "ann", Double.NaN, 0, null);
        appUser(server, "near", 37.7795, -122.4195, "f");
        locationProviders(true);
    }

    @After
    public void stop() throws Exception {
        settle();
    }

    @Test
    public void bannerOpensTheMarketAndCloses() throws Exception {
        MainActivity activity = signedIn("ann");
        tap(activity, R.id.rl_tab_explore);
        fix(37.7793, -122.4193);
        ExplorePage explore = tabs(activity).getExplorePage();
        // The two waits show that bannerShown reads 1 while the banner is up and 0 once it is
        // closed.
        waitFor(() -> explore.bannerShown == 1 && shown(activity, R.id.layout_ad1));

        tap(activity, R.id.layout_ad1);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertTrue(market.getDataString().contains("com.galmelin.instamessage.free"));

        tap(activity, R.id.iv_close1);
        waitFor(() -> explore.bannerShown == 0);
        // Closing the banner stores a positive value under ExploreAdCloseTime in device
        // preferences; the default of 0 stands for never closed.
        assertTrue(AccountManager.getDevicePreferences().getLong("ExploreAdCloseTime", 0) > 0);
        // The intent was captured before closing, so this checks the banner tap itself.
        assertEquals(Intent.ACTION_VIEW, market.getAction());
    }
}
