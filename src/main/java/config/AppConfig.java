package config;

import com.galmelin.instamessage.free.activity.VersionUpgrader;

/**
 * App-wide settings. The upgrade fields all name the one VersionUpgrader: IMApplication starts it
 * through addUpgradeListener, MainActivity asks whether an upgrade is still needed, and the push
 * receivers drop pushes while it runs.
 */
public class AppConfig {

    public static final VersionUpgrader upgrader = new VersionUpgrader();

    public static final VersionUpgrader upgradeState = upgrader;

    public static final VersionUpgrader upgradeChecker = upgrader;

    /**
     * The stored IHSApiNeedUpgrade flag of the upgrader; UserSyncManager clears it once the login
     * profile is saved.
     */
    public static final UpgradeFlag upgradeFlag = new UpgradeFlag();

    /**
     * When set, AccountManager.getUserId returns this id instead of the signed-in one (debug use).
     */
    public static String overrideUserId;

    public static class UpgradeFlag {
        public boolean get() {
            return upgrader.isUpgradeNeeded();
        }

        public void set(boolean upgradeNeeded) {
            upgrader.setUpgradeNeeded(upgradeNeeded);
        }
    }
}
