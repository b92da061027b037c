package com.galmelin.instamessage.free.activity;

import static com.galmelin.instamessage.free.SignInHarness.waitFor;
import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galmelin.instamessage.free.SignInHarness;
import com.tormerio.config.RestrictionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/**
 * with the servers reachable when the app starts, IMApplication fetches the remote config; once
 * signed in, launching MainActivity again goes straight to the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartupTest.App.class)
public class StartupTest {

    /** The app on a device whose network (the stub server) is up before the app starts. */
    public static class App extends IMApplication {
        static StubServer server;

        @Override
        public void onCreate() {
            try {
                server = SignInHarness.startServer("me");
                appUser(server, "me", Double.NaN, 0, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    @After
    public void stop() {
        App.server.stop();
    }

    @Test
    public void remoteConfigThenTabsOnRelaunch() throws Exception {
        waitFor(() -> RestrictionManager.getInstance().getDataMap().containsKey("LBSFetchCount"));
        signedIn("me");
        SignInHarness.app.pause().stop().destroy();
        MainActivity again = SignInHarness.startApp();
        assertTrue(tabs(again).findTabPanel().getSelectedPanel().getRootView().isShown());
        assertEquals(2, tabs(again).findTabPanel().getSelectedIndex());
        settle();
    }
}
