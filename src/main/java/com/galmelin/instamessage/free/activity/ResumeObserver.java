/*
 * Runs on every return to the foreground, including the first run queued by registerObservers. It
 * hides the keyboard, routes any notification intent and lets the alert queue resume. It then logs
 * the language, stamps the session start and requests the push token again. Last comes a
 * once-a-day transfer alert while the named package is not installed.
 */
package com.galmelin.instamessage.free.activity;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.alert.AlertManager;
import com.galmelin.instamessage.free.alert.GetFollowerAlert;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.push.GcmRegistrar;
import com.tormerio.push.RegistrationMode;
import com.tormerio.util.ConfigManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

class ResumeObserver implements Observer {
    final MainTabsController owner;
    ResumeObserver(MainTabsController o) {
        owner = o;
    }
    @Override
    public void update(Observable observable, Object data) {
        AppUtils.hideKeyboard(owner.getHost(), null);
        // Reads the host's current intent; dealRemoteNotification clears the extras it handles.
        owner.dealRemoteNotification(owner.getHost().getIntent());
        GetFollowerAlert.checkAndShow();
        // back in the foreground: the alert queue may show its pending alert again
        AlertManager.getInstance().setInBackground(false);
        final Map<String, String> map = new HashMap<String, String>();
        map.put("language",Locale.getDefault().toString());
        FlurryReporter.logEvent("User_Language",map);

        //record the start time once the app is on foreground
        IMApplication.sessionStartTime = System.currentTimeMillis();

        // Ends one of two timed events, depending on whether a device token is stored yet.
        FlurryReporter.endEvent(TextUtils.isEmpty(AccountManager.getDeviceToken()) ? "Token_Inexistence_Request" :
                "Token_Existence_Request");
        // asks GCM for the device token; GCM_TOKEN_RECEIVED then hands it to the account service
        GcmRegistrar.registerByMode(owner.getContext(), RegistrationMode.GCM_ONLY,
                ConfigManager.getInstance().getString("Push", "SenderID"));

        // The alert shows at most once a day: the stored time is compared with now, and on a new
        // day it is updated before the alert shows. For example, the default 0 on a first run is a
        // different day, so the alert shows and the time is saved.
        if (!AppUtils.isPackageInstalled("com.galmelin.instamessage.free")) {
            SharedPreferences prefs = AccountManager.getDevicePreferences();
            long prevAlertTime = prefs.getLong("UserTransferAlertTime", 0);
            long currentTime = System.currentTimeMillis();
            if (AppUtils.isSameDay(prevAlertTime, currentTime))
                return;
            prefs.edit().putLong("UserTransferAlertTime", currentTime).commit();
            new UserTransferAlert(owner.getContext()).show();
        }
    }
}
