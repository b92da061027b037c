package com.galmelin.instamessage.free.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.activity.MainActivity;
import com.tormerio.config.VersionControlKeys;
import com.tormerio.util.ConfigManager;
import com.tormerio.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;

/**
 * the served remote config's alerts come one per session start, once their conditions hold: the
 * message alert (British users) opens its link, the next session's promotion opens the promoted app
 * in the store (store app installed), the next one's rate prompt (third use on) opens this app in
 * the store and never comes again.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigAlertsTest extends SignInHarness {

    @Test
    public void messageThenPromotionThenRate() throws Exception {
        MainActivity activity = startApp();
        // sessions end 1 ms after the app leaves the screen (the config's SessionEndTimeout), not 10 minutes
        ConfigManager.getInstance().getMap().put("SessionEndTimeout", 1);
        // the alerts have the served config once the message alerts are stored
        waitFor(() -> new File(activity.getFilesDir(), "LocalStorage_HSMessageAlert").exists());
        Locale.setDefault(Locale.UK);
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        activity.getSharedPreferences(activity.getPackageName(), 0).edit().putInt(VersionControlKeys.useCountKey, 3).commit();

        tapAlertOfNextSession("News", "Sticker packs are here.", "Read more");
        assertEquals("http://www.example/news", shadowOf(activity).getNextStartedActivity().getDataString());
        tapAlertOfNextSession("Photo Fun", "Try our photo app.", "Download");
        assertEquals("market://details?id=com.example.photos", shadowOf(activity).getNextStartedActivity().getDataString());
        tapAlertOfNextSession("Enjoying the app?", "Rate it in the store.", "Rate now");
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(Preferences.getBoolean("HSRateAlertNoPopUpForever"));

        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        nextSession();
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }

    /** The app in the background past the session timeout, then back. */
    private static void nextSession() throws InterruptedException {
        app.pause().stop();
        Thread.sleep(10);
        app.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapAlertOfNextSession(String title, String body, String button) throws InterruptedException {
        nextSession();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(title, String.valueOf(shadowOf(alert).getTitle()));
        assertEquals(body, String.valueOf(shadowOf(alert).getMessage()));
        assertEquals(button, alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }
}
