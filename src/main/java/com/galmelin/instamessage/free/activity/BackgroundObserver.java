/*
 * Runs when the app goes to the background. It hides the soft keyboard and asks the controller to
 * queue a cache trim. It also logs the default locale as an analytics event whenever
 * NetworkUtils.isGoogleBlocked() returns true.
 */
package com.galmelin.instamessage.free.activity;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.media.AppUtils;
import com.tormerio.util.NetworkUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

class BackgroundObserver implements Observer {
    final MainTabsController owner;
    BackgroundObserver(MainTabsController o) {
        owner = o;
    }
    @Override
    public void update(Observable observable, Object data) {
        AppUtils.hideKeyboard(owner.getHost(), null);
        // This only posts a CacheTrimRunnable; the directory sizes are measured later, when that
        // runnable runs.
        owner.trimCacheIfNeeded();
        if (NetworkUtils.isGoogleBlocked())
        {
            final Map<String, String> map = new HashMap<String, String>();
            map.put("country", Locale.getDefault().toString());
            FlurryReporter.logEvent("Google_isBlocked", map);
        }

    }
}
