package com.galmelin.instamessage.free.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.galmelin.instamessage.free.SignInHarness;
import com.galmelin.instamessage.free.account.SingleWorkThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

/**
 * A8: an update from an old version runs the upgrade steps behind the upgrade panel, which gives
 * way to the start screen on APP_UPGRADE_FINISHED; a stored upgrade flag with nothing left to
 * migrate must not keep the panel up.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * The app as installed over an upgrade that stopped after its 1.1.0 step (version and upgrade
     * flag stored); its work thread is held up (a slow disk) until the test lets it go.
     */
    public static class From110 extends IMApplication {
        static final CountDownLatch disk = new CountDownLatch(1);

        @Override
        public void onCreate() {
            getSharedPreferences("UpdateVersion", 0).edit().putString("UserDefaultKeyUpdatedVersion", "1.1.0")
                    .putBoolean("IHSApiNeedUpgrade", true).commit();
            getSharedPreferences("config", 0).edit().putString("loginToken", "old-token").commit();
            SingleWorkThread.getInstance().post(() -> {
                try {
                    disk.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
            super.onCreate();
        }
    }

    /** An install whose upgrade flag is still set although every step has run. */
    public static class FlagOnly extends IMApplication {
        @Override
        public void onCreate() {
            getSharedPreferences("UpdateVersion", 0).edit().putString("UserDefaultKeyUpdatedVersion", "1.4.1")
                    .putString("UserDefaultKeyPreparedVersion", "1.4.1").putBoolean("IHSApiNeedUpgrade", true).commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = From110.class)
    public void upgradeRunsBehindThePanel() throws Exception {
        MainActivity activity = SignInHarness.startApp();
        // the upgrade panel alone covers the screen while the steps run
        assertEquals(1, activity.getMainPanel().getSubPanels().size());
        assertFalse(activity.getMainPanel().getSubPanels().get(0) instanceof StartScreen);
        From110.disk.countDown();
        SignInHarness.waitFor(() -> activity.getMainPanel().getSubPanels().size() == 1
                && activity.getMainPanel().getSubPanels().get(0) instanceof StartScreen);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UpdateVersion", 0);
        assertEquals("1.4.1", prefs.getString("UserDefaultKeyUpdatedVersion", null));
        assertEquals("1.4.1", prefs.getString("UserDefaultKeyPreparedVersion", null));
        assertTrue(prefs.getBoolean("IHSApiNeedUpgrade", false));
        // the 1.3.2 step dropped the old login keys
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).getString("loginToken", ""));
    }

    @Test
    @Config(application = FlagOnly.class)
    public void flagWithoutMigrationDoesNotHang() throws Exception {
        MainActivity activity = SignInHarness.startApp();
        assertEquals(1, activity.getMainPanel().getSubPanels().size());
        assertTrue(activity.getMainPanel().getSubPanels().get(0) instanceof StartScreen);
    }
}
