/*
 * load is reached through init and must run after AppContext.context is set; until then version,
 * versionCode and previousVersion hold their defaults. load reads the last launch version before
 * overwriting it, so previousVersion keeps the prior run's value while storage already holds this
 * one. Values live in a private SharedPreferences file named after the package. The use-time total
 * is stored when the app goes to the background, and the running session is added to it on read.
 */
package com.tormerio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.tormerio.config.VersionControlKeys;
import com.tormerio.event.Event;
import com.tormerio.event.EventListener;
import com.tormerio.event.EventManager;
import com.tormerio.event.EventType;
import com.tormerio.util.AppContext;
import com.tormerio.util.Logger;

import java.util.Date;

/**
 * What the app knows about its own install: this version and the one that ran last time (so a
 * first launch or an upgrade can be told), the first use date, how often and how long it was used.
 * init() runs once per process at start; it counts a use and stores this version as the last
 * launched one. Use time is summed over the foreground sessions (APP_IN_FOREGROUND / APP_IN_BACKGROUND).
 */
public class AppInfo {

    private static AppInfo instance;

    private String version = VersionControlKeys.defaultVersion;
    private int versionCode;
    private String previousVersion = VersionControlKeys.defaultVersion;
    /**
     * Start of the running foreground session in milliseconds; 0 means no session is running, so
     * its time is neither added nor counted twice.
     */
    private long foregroundSince;

    public static synchronized AppInfo getInstance() {
        if (instance == null) {
            instance = new AppInfo();
        }
        return instance;
    }

    public static void init() {
        getInstance().load();
    }

    private SharedPreferences prefs() {
        Context context = AppContext.context;
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private void load() {
        Context context = AppContext.context;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                version = info.versionName;
            }
            versionCode = info.versionCode;
        } catch (Exception e) {
            Logger.error("AppInfo", "no package info: " + e);
        }
        SharedPreferences prefs = prefs();
        // Must be read before the same key is rewritten below, or previousVersion would always
        // equal this version.
        previousVersion = prefs.getString(VersionControlKeys.lastLaunchVersionKey, VersionControlKeys.defaultVersion);
        SharedPreferences.Editor editor = prefs.edit();
        // First-launch values are written only when absent, so they keep the version and OS of the
        // very first run.
        if (!prefs.contains(VersionControlKeys.firstLaunchVersionKey)) {
            editor.putString(VersionControlKeys.firstLaunchVersionKey, version);
            editor.putString(VersionControlKeys.firstLaunchOsVersionKey, getOsVersion());
        }
        if (!prefs.contains(VersionControlKeys.rateAlertFirstLaunchDateKey)) {
            editor.putLong(VersionControlKeys.rateAlertFirstLaunchDateKey, System.currentTimeMillis());
        }
        editor.putString(VersionControlKeys.lastLaunchVersionKey, version);
        editor.putString(VersionControlKeys.lastLaunchOsVersionKey, getOsVersion());
        // Each load call adds one, so calling init twice in a process counts two uses.
        editor.putInt(VersionControlKeys.useCountKey, prefs.getInt(VersionControlKeys.useCountKey, 0) + 1);
        editor.commit();

        foregroundSince = System.currentTimeMillis();
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (event.getType() == EventType.APP_IN_FOREGROUND) {
                    foregroundSince = System.currentTimeMillis();
                } else {
                    addUsageTime();
                }
            }
        };
        EventManager.getInstance().addListener(EventType.APP_IN_FOREGROUND, listener);
        EventManager.getInstance().addListener(EventType.APP_IN_BACKGROUND, listener);
    }

    private synchronized void addUsageTime() {
        if (foregroundSince > 0) {
            // Integer division drops partial seconds, so a 2,999 ms session adds 2. Resetting to 0
            // makes a repeated background event add nothing.
            long seconds = (System.currentTimeMillis() - foregroundSince) / 1000;
            SharedPreferences prefs = prefs();
            prefs.edit().putLong(VersionControlKeys.accumulatedUseTimeKey,
                    prefs.getLong(VersionControlKeys.accumulatedUseTimeKey, 0) + seconds).commit();
            foregroundSince = 0;
        }
    }

    /** This install's version name. */
    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /** The version that ran before this launch; "0.0.0" on a first launch. */
    public String getPreviousVersion() {
        return previousVersion;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public boolean isFirstLaunch() {
        // True when no last-launch version was stored, so the read fell back to the default.
        return VersionControlKeys.defaultVersion.equals(previousVersion);
    }

    public boolean isUpgrade() {
        // Any difference counts, so going from 1.3 back to 1.2 is also reported as an upgrade.
        return !isFirstLaunch() && !previousVersion.equals(version);
    }

    public boolean isTestUser() {
        return prefs().getBoolean(VersionControlKeys.testUserTokenKey, false);
    }

    public Date getFirstUseDate() {
        // Falls back to the current time when no date is stored, as before load has run.
        return new Date(prefs().getLong(VersionControlKeys.rateAlertFirstLaunchDateKey, System.currentTimeMillis()));
    }

    /** Seconds spent in the foreground, over all launches, the running session included. */
    public long getUsageTime() {
        long stored = prefs().getLong(VersionControlKeys.accumulatedUseTimeKey, 0);
        // The running session is added on read without being stored, so the total stays current
        // mid-session.
        long running = foregroundSince > 0 ? (System.currentTimeMillis() - foregroundSince) / 1000 : 0;
        return stored + running;
    }

    public int getUseCount() {
        return prefs().getInt(VersionControlKeys.useCountKey, 0);
    }
}
