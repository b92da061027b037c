package com.galmelin.instamessage.free.activity;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.AppUserTest;
import com.galmelin.instamessage.free.alert.CachedRemoteConfig;
import com.eltevia.events.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;

/**
 * A14: the alert queue shows the PROMOTE alert a sign-in queued once the tabs are in the
 * foreground; declining it leads to the follow-us prompt (remote config FollowInstaMessageAlert),
 * whose follow goes to Instagram; a full disk shows its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AlertsTest.App.class)
public class AlertsTest extends AppUserTest {

    /** The device kept a remote config that asks users to follow the app's account 1000002. */
    public static class App extends IMApplication {
        @Override
        public void onCreate() {
            CachedRemoteConfig.write(this, "<key>FollowInstaMessageAlert</key><dict><key>show</key><true/>"
                    + "<key>InstamessageUid</key><string>1000002</string></dict>");
            super.onCreate();
        }
    }

    @Test
    public void promoteFollowAndDiskFull() throws Exception {
        State.IgUser official = server.state.addInstagramUser("official", "official-pass", "Official");
        assertEquals("1000002", official.id);
        MainActivity activity = signedIn("me");
        tapDialog(activity, R.string.promote_prompt_text, DialogInterface.BUTTON_POSITIVE);
        tapDialog(activity, R.string.follow_prompt_text, DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> server.state.followers(official.id).size() == 1);
        assertEquals("me", server.state.followers(official.id).get(0).username);
        assertEquals(activity.getString(R.string.follow_prompt_success), ShadowToast.getTextOfLatestToast());

        MainApplication.eventBus.post("SYSTEM_NO_SPACE_LEFT_ON_DEVICE");
        assertNotNull(dialog(activity, R.string.no_space_left_on_device));
    }
}
