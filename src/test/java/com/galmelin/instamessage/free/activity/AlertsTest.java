package com.galmelin.instamessage.free.activity;

import static com.galmelin.instamessage.free.SignInHarness.*;
import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.AppUserTest;
import com.galmelin.instamessage.free.alert.CachedRemoteConfig;
import com.eltevia.events.MainApplication;
import com.tormerio.util.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.State;

/**
 * the alert queue shows the PROMOTE alert a sign-in queued once the tabs are in the
 * foreground; declining it leads to the follow-us prompt (remote config FollowInstaMessageAlert),
 * whose follow goes to Instagram; a full disk shows its dialog. With a promote-me template served at
 * the first start, the sign-in's promote alert gives way to the new-template prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AlertsTest.App.class)
public class AlertsTest extends AppUserTest {

    /**
     * The device kept a remote config that asks users to follow the app's account 1000002 and lists
     * a promote-me template the download server serves.
     */
    public static class App extends IMApplication {
        @Override
        public void onCreate() {
            CachedRemoteConfig.write(this, "<key>FollowInstaMessageAlert</key><dict><key>show</key><true/>"
                    + "<key>InstamessageUid</key><string>1000002</string></dict>"
                    + "<key>PromoteMeTemplates</key><array><dict><key>name</key><string>vipTemplate1</string>"
                    + "<key>url</key><string>http://cdn.example/promote/templates/vipTemplate1.zip</string></dict></array>");
            super.onCreate();
        }
    }

    @Test
    public void promoteFollowAndDiskFull() throws Exception {
        State.IgUser official = server.state.addInstagramUser("official", "official-pass", "Official");
        assertEquals("1000002", official.id);
        MainActivity activity = signedIn("me");
        // the first start downloaded the new template: the sign-in's promote alert gives way to the
        // new-template alert (one alert a session), which the next session shows
        ConfigManager.getInstance().getMap().put("SessionEndTimeout", 1);
        nextSession();
        String newText = activity.getString(R.string.promote_prompt_newtext).replace("%1", "1");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && newText.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        Button later = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.promote_prompt_cancel), later.getText().toString());
        assertTrue(later.isShown());
        later.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // signed out and in again: the next session shows the promote prompt, whose Later leads to
        // the follow-us prompt
        signOut(activity);
        signIn(activity, "me");
        waitFor(() -> shown(activity, R.id.rl_tab_explore));
        nextSession();
        tapDialog(activity, R.string.promote_prompt_text, DialogInterface.BUTTON_POSITIVE);
        tapDialog(activity, R.string.follow_prompt_text, DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> server.state.followers(official.id).size() == 1 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("me", server.state.followers(official.id).get(0).username);
        assertEquals(activity.getString(R.string.follow_prompt_success), ShadowToast.getTextOfLatestToast());

        MainApplication.eventBus.post("SYSTEM_NO_SPACE_LEFT_ON_DEVICE");
        assertNotNull(dialog(activity, R.string.no_space_left_on_device));
    }

    /** The app in the background past the session timeout, then back. */
    private static void nextSession() throws InterruptedException {
        app.pause().stop();
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        app.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
