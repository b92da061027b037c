package com.galmelin.instamessage.free.alert;

import static com.galmelin.instamessage.free.SignedInScenario.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.AppUserTest;
import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.galmelin.instamessage.free.account.AccountManager;
import com.tormerio.event.Event;
import com.tormerio.event.EventManager;
import com.tormerio.event.EventType;
import com.tormerio.push2.SessionEndEvent;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * after sign-in the local pushes of the remote config are armed in AlarmManager, and going to
 * the background arms the check-in reminder; when the nearby one goes off with the app in the
 * background it becomes a notification whose tap opens the explore tab; the follower-tracker one
 * (the user has more followers than the remote config's FollowerNumber) offers the follower tracker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalPushTest.App.class)
public class LocalPushTest extends AppUserTest {

    /** The device kept a remote config that switches local pushes on. */
    public static class App extends IMApplication {
        @Override
        public void onCreate() {
            String duration = "<key>Duration</key><dict><key>StartHour</key><integer>0</integer><key>EndHour</key><integer>23</integer></dict>";
            CachedRemoteConfig.write(this, "<key>LocalPushNotification</key><dict><key>IsOpen</key><true/>"
                    + "<key>NormalPush</key><dict>" + duration + "<key>DayAfterFirstLaunch</key><array><integer>1</integer></array></dict>"
                    + "<key>RepeatPush</key><dict>" + duration + "<key>DayAfterFirstLaunch</key><integer>3</integer>"
                    + "<key>WeekBelongTo</key><integer>2</integer></dict></dict>"
                    + "<key>FollowerTracker</key><dict><key>IsLocalPushOpen</key><true/><key>FollowerNumber</key><integer>10</integer>"
                    + "<key>FollowerChangeNumber</key><integer>5</integer><key>FollowerIncreasePercent</key><real>0.1</real>"
                    + "<key>FollowerDecreasePercent</key><real>0.1</real></dict>");
            super.onCreate();
        }
    }

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nearbyAlarmNotifiesAndOpensExplore() throws Exception {
        // the follower-tracker push is set up only before 23:00: the device's zone puts this moment at noon
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        // twelve Instagram users follow me
        for (int i = 0; i < 12; i++) {
            server.state.follow(server.state.addInstagramUser("fan" + i, "fan-pass", "Fan " + i).id, me.id);
        }
        MainActivity activity = signedIn("me");
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm nearby = null;
        ScheduledAlarm repeat = null;
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            int code = shadowOf(alarm.operation).getRequestCode();
            nearby = code == LocalPushCategory.NEARBY_PHOTO.requestCode ? alarm : nearby;
            repeat = code == LocalPushCategory.NEARBY_PHOTO_REPEAT.requestCode ? alarm : repeat;
        }
        assertTrue(nearby.triggerAtTime > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY * 7, repeat.interval);

        tap(activity, R.id.rl_tab_profile);
        // the session ends (app in the background), then the alarm goes off
        EventManager.getInstance().dispatch(new SessionEndEvent(System.currentTimeMillis()));
        // not checked in today: going to the background arms tomorrow's check-in reminder
        assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(
                a -> shadowOf(a.operation).getRequestCode() == LocalPushCategory.CHECK_IN.requestCode + 1));
        nearby.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(R.string.nearby_photo_notification), n.tickerText.toString());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        SignInHarness.app.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tabs(activity).findTabPanel().getSelectedIndex());

        // the next day (the local pushes were last set up yesterday) the app comes to the foreground:
        // with the follower count now known the follower-tracker push is armed
        AccountManager.getDevicePreferences().edit().putLong("LocalPushSetupTime", System.currentTimeMillis() - AlarmManager.INTERVAL_DAY).commit();
        EventManager.getInstance().dispatch(new Event(EventType.SESSION_START));
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm follower = shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getRequestCode() == LocalPushCategory.FOLLOW_TRACK.requestCode).findFirst().get();
        assertTrue(follower.triggerAtTime > System.currentTimeMillis());
        // back in the background, the alarm goes off: "You have 12 followers…"; its tap offers the follower tracker
        EventManager.getInstance().dispatch(new SessionEndEvent(System.currentTimeMillis()));
        follower.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(R.string.follower_track_notification1, 12), n.tickerText.toString());
        SignInHarness.app.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        SignInHarness.waitFor(() -> SignInHarness.shown(activity, R.id.tv_btn_try_followers));

        // the user closes the offer and signs out: the follower-tracker alarm is cancelled with the rest
        View close = ((View) activity.findViewById(R.id.tv_btn_try_followers).getParent()).findViewById(R.id.iv_close);
        assertTrue(close.isShown());
        click(close);
        SignInHarness.signOut(activity);
        assertFalse(shadowOf(am).getScheduledAlarms().contains(follower));
    }
}
