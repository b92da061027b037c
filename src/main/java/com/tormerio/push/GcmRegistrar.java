/*
 * Registers the app for push messages through the Google Services Framework (GCM) and starts or
 * stops a separate APlus service, with registerByMode choosing between them. Registration first
 * runs checkPrerequisites (API level, GSF package, manifest permission and receivers), then resets
 * the backoff and sends a REGISTER intent carrying the comma-joined sender ids. Tokens, per-type
 * transfer flags, the backoff and a snapshot of app version, OS release and locale all live in the
 * SharedPreferences file named after the package. isRegistrationCurrent compares that snapshot,
 * written by saveRegistrationState, with the running device, and startAPlus uses the result.
 */
package com.tormerio.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.tormerio.gcm.GCMBroadcastReceiver;
import com.tormerio.util.Logger;
import com.tormerio.util.Preferences;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class GcmRegistrar {
    private static final String TAG = "iHSGCMRegistrar";

    /**
     * register sets this to 0, and sendRegistrationIntent then sets it to the current time in
     * milliseconds just before the REGISTER intent goes out. Being static, it is shared by all
     * callers.
     */
    public static long lastRegisterTime = 0;

    /**
     * Holds the single retry receiver created by registerRetryReceiver. Once set it stays
     * non-null, so later calls register nothing.
     */
    private static GCMBroadcastReceiver retryReceiver;

    // 获取token
    public static String getToken(Context context, String tokenType) {
        String token = null;
        try {
            // token缓存在SharePreference中
            SharedPreferences sharePref = context.getSharedPreferences(context.getPackageName(),
                    Context.MODE_PRIVATE);
            // The key is the token type plus "_token", so type "APlus" reads "APlus_token", the
            // key saveToken writes. Any exception while reading is printed and null is returned,
            // the same result as when no token is stored.
            token = sharePref.getString(tokenType + "_token", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return token;
    }

    // 设置回退时间间隔
    public static void setBackoff(Context context, int backoff) {
        SharedPreferences sharePref = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        Editor editor = sharePref.edit();
        // Stored in milliseconds under backoff_ms. commit writes synchronously, so getBackoff sees
        // the new value as soon as this returns.
        editor.putInt(BACKOFF_MS, backoff);
        editor.commit();
    }

    // 根据模式进行注册
    public static void registerByMode(Context context, RegistrationMode registrationMode,
            String... senderIds) {
        // A null mode makes this switch throw NullPointerException. UNKNOWN falls to the default
        // branch, which only stops APlus. In GCM_OR_APLUS, APlus is enabled only when the GCM
        // prerequisite check fails.
        switch (registrationMode) {
            case GCM_ONLY: {
                registerIfSupported(context, senderIds);
                // APlus is stopped whatever registerIfSupported returned.
                stopAPlus(context);
                break;
            }
            case APLUS_ONLY: {
                enableAPlus(context);
                break;
            }
            case GCM_OR_APLUS: {
                boolean isRegisterSupported = registerIfSupported(context, senderIds);
                if (isRegisterSupported)
                    stopAPlus(context);
                else
                    enableAPlus(context);
                break;
            }
            case GCM_AND_APLUS: {
                registerIfSupported(context, senderIds);
                // APlus starts whether or not the GCM prerequisites passed.
                enableAPlus(context);
                break;
            }
            default: {
                stopAPlus(context);
                break;
            }
        }
    }

    // 保存token
    public static void saveToken(Context context, String tokenType, String token) {
        SharedPreferences sharePref = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        Editor editor = sharePref.edit();
        editor.putString(tokenType + "_token", token);
        editor.commit();
    }

    // 保存状态
    public static void saveTransState(Context context, String tokenType, boolean transState) {
        SharedPreferences sharePref = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        Editor editor = sharePref.edit();
        // Read back by getTransState, which defaults to false. startAPlus checks the "APlus" type.
        editor.putBoolean(tokenType + "_trans_state", transState);
        editor.commit();
    }

    /**
     * Preference key for the retry delay, shared by setBackoff and getBackoff.
     */
    private static final String BACKOFF_MS = "backoff_ms";
    /**
     * Google Services Framework package. checkGoogleServices requires it to be installed, and the
     * REGISTER intent is aimed at it.
     */
    private static final String GSF_PACKAGE = "com.google.android.gsf";

    // 核查广播接收器
    private static void verifyReceivers(Context context, Set<String> allowedReceivers, String action) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        // Limiting the query to this package means only the app's own receivers are checked.
        intent.setPackage(packageName);
        List<ResolveInfo> receivers = packageManager
                .queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (receivers.isEmpty()) {
            throw new IllegalStateException("No receivers for action " + action);
        }
        Logger.debug(TAG, "Found " + receivers.size() + " receivers for action " + action);
        for (ResolveInfo receiver : receivers) {
            String name = receiver.activityInfo.name;
            // Every receiver that handles the action must be one declared with the SEND
            // permission. A second, unprotected receiver for RECEIVE, for example, fails the whole
            // check.
            if (!allowedReceivers.contains(name)) {
                throw new IllegalStateException("Receiver " + name + " is not set with permission "
                        + "com.google.android.c2dm.permission.SEND");
            }
        }
    }

    // 注册设备
    public static void register(Context context, String... senderIds) {
        // Null or empty ids only log and return, leaving backoff and lastRegisterTime untouched.
        if (senderIds == null || senderIds.length == 0) {
            Logger.log(TAG, "sender id is null");
            return;
        }
        // The time and backoff are reset before sendRegistrationIntent stamps the new time.
        lastRegisterTime = 0;
        resetBackoff(context);
        sendRegistrationIntent(context, senderIds);
    }

    // 检查先决条件
    public static boolean checkPrerequisites(Context context) {
        boolean result = false;
        try {
            // Any exception from either check, such as UnsupportedOperationException or
            // IllegalStateException, is printed and turns into false. A null context also gives
            // false.
            if (null != context) {
                checkGoogleServices(context);
                verifyManifest(context);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 检查Google服务
    public static void checkGoogleServices(Context context) {
        int version = Build.VERSION.SDK_INT;
        if (version < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException(
                    "Device must be at least API Level 8 (instead of " + version + ")");
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only the package's existence is tested: NameNotFoundException means it is absent.
            packageManager.getPackageInfo(GSF_PACKAGE, 0);
        } catch (NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package "
                    + GSF_PACKAGE);
        }
    }

    /**
     * Sends the intent that registers the app in GCM for the given senders.
     */
    public static void sendRegistrationIntent(Context context, String... senderIds) {
        // Throws instead of returning, unlike register, which filters out empty ids before calling
        // here.
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        // Joins the ids with commas, so {"111", "222"} becomes "111,222". A single id is used as
        // is.
        StringBuilder sb = new StringBuilder(senderIds[0]);
        for (int i = 1; i < senderIds.length; i++) {
            sb.append(',').append(senderIds[i]);
        }
        lastRegisterTime = System.currentTimeMillis();
        String senderId = sb.toString();
        // The joined string is handed to GCMBroadcastReceiver before the request is sent.
        GCMBroadcastReceiver.setSenderIds(senderId);
        Logger.log(TAG, "Registering app " + context.getPackageName() + " of senders " + senderId);
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        // The immutable PendingIntent over an empty Intent identifies the calling app to the
        // receiving service. The sender extra carries the joined ids.
        intent.putExtra("app",
                PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    // 当前状态
    public static boolean getTransState(Context context, String tokenType) {
        SharedPreferences sharePref = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        // Defaults to false when no state was ever saved for this token type.
        return sharePref.getBoolean(tokenType + "_trans_state", false);
    }

    // 核查Manifest
    public static void verifyManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Built from the package name: package com.example gives
        // com.example.permission.C2D_MESSAGE.
        String permissionName = packageName + ".permission.C2D_MESSAGE";

        // check permission
        try {
            packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }

        // get receivers
        PackageInfo receiversInfo;
        try {
            receiversInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_RECEIVERS);
        } catch (NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);
        }
        // receivers may be null when the package declares none, hence the null check.
        ActivityInfo[] receivers = receiversInfo.receivers;
        if (receivers == null || receivers.length == 0) {
            throw new IllegalStateException("No receiver for package " + packageName);
        }
        Logger.log(TAG, "number of receivers for " + packageName + ": " + receivers.length);
        Set<String> allowedReceivers = new HashSet<String>();
        for (ActivityInfo receiver : receivers) {
            // Only receivers protected by the SEND permission are collected. They form the allow
            // list that verifyReceivers checks against.
            if ("com.google.android.c2dm.permission.SEND".equals(receiver.permission)) {
                allowedReceivers.add(receiver.name);
            }
        }
        if (allowedReceivers.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive "
                    + "com.google.android.c2dm.permission.SEND");
        }
        // Both the REGISTRATION and RECEIVE actions must resolve only to allowed receivers, and
        // the first failure throws.
        verifyReceivers(context, allowedReceivers, "com.google.android.c2dm.intent.REGISTRATION");
        verifyReceivers(context, allowedReceivers, "com.google.android.c2dm.intent.RECEIVE");
    }

    // 如果支持注册
    private static boolean registerIfSupported(Context context, String... senderIds) {
        boolean isSupported = false;
        // checkPrerequisites never throws. When it returns false, the app is told through the
        // gcm_unsupported_action broadcast.
        if (!checkPrerequisites(context)) {
            context.sendBroadcast(new Intent("com.tormerio.gcm_unsupported_action"));
        } else {
            // The result reflects only the prerequisite check: register may still return without
            // sending when senderIds is empty.
            isSupported = true;
            register(context, senderIds);
        }
        return isSupported;
    }

    // 开始APlus
    public static void startAPlus(Context context) {
        Intent aplusIntent = new Intent("com.tormerio.APlus.Service");
        aplusIntent.putExtra("bundleID", context.getPackageName());
        // The package name goes both into bundleID and into the intent as a category.
        aplusIntent.addCategory(context.getPackageName());

        try {
            Logger.log("ihsAPlus", "prepare to start APlus service");
            setAPlusService(context, aplusIntent);
            // update is false only when the APlus transfer state is set and the saved app version,
            // OS release and locale still match. Otherwise the service is asked to update.
            if (GcmRegistrar.getTransState(context, "APlus")
                    && GcmRegistrar.isRegistrationCurrent(context)) {
                aplusIntent.putExtra("update", false);
            } else {
                aplusIntent.putExtra("update", true);
            }
            // Any exception from resolving or starting the service is printed and logged, not
            // rethrown.
            context.startService(aplusIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("ihsAPlus", "start APlus service exception......");
        }
    }

    // The APlus service intent names the installed service, as an implicit one is refused.
    private static void setAPlusService(Context context, Intent aplusIntent) {
        ResolveInfo aplusService = context.getPackageManager().resolveService(aplusIntent, 0);
        // If nothing resolves, the intent is left implicit and passed on as is.
        if (null != aplusService && null != aplusService.serviceInfo) {
            aplusIntent.setClassName(aplusService.serviceInfo.packageName,
                    aplusService.serviceInfo.name);
        }
    }

    // 停止APlus
    public static void stopAPlus(Context context) {
        Intent aplusIntent = new Intent("com.tormerio.APlus.Service");
        try {
            // The aplus_start flag is cleared before stopping, so it stays false even if
            // stopService throws.
            Preferences.putBoolean("aplus_start", false);
            Logger.log("ihsAPlus", "prepare to stop APlus service");
            setAPlusService(context, aplusIntent);
            context.stopService(aplusIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("ihsAPlus", "stop APlus service exception......");
        }
    }

    // 注册重试接收器
    public synchronized static void registerRetryReceiver(Context context) {
        // Synchronized together with this null check, so concurrent first calls register only one
        // receiver.
        if (null == retryReceiver) {
            retryReceiver = new GCMBroadcastReceiver();
            String packageName = context.getPackageName();
            IntentFilter filter = new IntentFilter("com.google.android.gcm.intent.RETRY");
            filter.addCategory(packageName);
            // Only broadcasters holding the app's C2D_MESSAGE permission can deliver RETRY here,
            // and the intent must carry the package name as a category.
            String permission = packageName + ".permission.C2D_MESSAGE";
            Logger.log(TAG, "Registering receiver, permission is " + permission);
            context.registerReceiver(retryReceiver, filter, permission, null);
        }
    }

    // 获取应用程序版本
    public static String getAppVersion(Context context) {
        // Returns null for a null context, a missing package, or a null or empty versionName.
        if (null == context)
            return null;

        String versionName = null;
        PackageManager localPManager = context.getPackageManager();
        try {
            PackageInfo localPInfo = localPManager.getPackageInfo(context.getPackageName(), 0);
            versionName = localPInfo.versionName;
            if (null != versionName && versionName.length() > 0) {
                return versionName;
            } else {
                versionName = null;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    // 注册是当前的
    public static boolean isRegistrationCurrent(Context context) {
        boolean currentFlag = false;
        SharedPreferences preferences = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to "0.0.0" when no state was saved. A null current version never equals the
        // saved one, so that case logs and returns false.
        String appVersion = preferences.getString("appVersion", "0.0.0");
        String currentAppVersion = getAppVersion(context);
        if (!appVersion.equalsIgnoreCase(currentAppVersion)) {
            Logger.log(TAG, "App version changed from " + appVersion + " to "
                    + currentAppVersion + "; resetting registration id");
        } else {
            String OSVersion = preferences.getString("push_OSVersion", "");
            // The saved OS release must be non-empty and equal, ignoring case, to
            // Build.VERSION.RELEASE.
            if ("".equalsIgnoreCase(OSVersion) || !Build.VERSION.RELEASE.equalsIgnoreCase(OSVersion)) {
                return false;
            }
            // the "timezone" key holds the language_country locale
            String timezoneLocale = preferences.getString("timezone", "");
            if ("".equalsIgnoreCase(timezoneLocale)) {
                return false;
            }
            // Built the same way as in saveRegistrationState, for example "en_US". Only a
            // case-insensitive match makes the result true.
            String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
            if (timezoneLocale.equalsIgnoreCase(locale)) {
                currentFlag = true;
            }
        }
        return currentFlag;
    }

    // 保存注册状态
    public static void saveRegistrationState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        String appVersion = getAppVersion(context);
        Logger.log(TAG, "Saving regId on app version " + appVersion);
        // Raw UTC offset in seconds, without daylight time: UTC+8 gives 28800000 ms / 1000 =
        // "28800".
        String offset = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
        String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        Editor editor = preferences.edit();
        editor.putString("appVersion", appVersion);
        // isRegistrationCurrent reads the language_country value from the "timezone" key, so
        // renaming either key means changing both methods.
        editor.putString("locale", offset);
        editor.putString("timezone", locale);
        editor.putString("push_OSVersion", Build.VERSION.RELEASE);
        // appVersion is null here when getAppVersion fails, which later makes
        // isRegistrationCurrent return false.
        editor.commit();
    }

    // 重置回退时间
    public static void resetBackoff(Context context) {
        Logger.log(TAG, "resetting backoff for " + context.getPackageName());
        // 3000 ms is also the default getBackoff returns when nothing was stored.
        setBackoff(context, 3000);
    }

    // 获取回退时间
    public static int getBackoff(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt(BACKOFF_MS, 3000);
    }

    private static void enableAPlus(Context context) {
        // The flag is set before starting, so it stays true even if startAPlus fails and only
        // logs.
        Preferences.putBoolean("aplus_start", true);
        startAPlus(context);
    }
}
