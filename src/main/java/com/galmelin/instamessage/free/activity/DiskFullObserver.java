/*
 * Handles the no-space-left event with at most one confirm dialog at a time. While opening it, the
 * observer frees disk space: expired videos and cache entries beyond the 72-hour window are
 * removed, the cache directory is reset and the event is logged.
 */
package com.galmelin.instamessage.free.activity;

import android.app.AlertDialog;

import com.eltevia.util.CacheManager;
import com.tormerio.util.Logger;
import com.galmelin.instafriends.R;
import com.tormerio.analytics.AnalyticsAgent;

import java.util.Observable;
import java.util.Observer;

class DiskFullObserver implements Observer {
    final MainTabsController owner;
    /**
     * Non-null while the dialog is up.
     */
    AlertDialog dialog;
    DiskFullObserver(MainTabsController o) {
        owner = o;
        dialog = null;
    }
    @Override
    public void update(Observable observable, Object data) {
        // A repeated event while the dialog is up does nothing, so no further clearing happens
        // either.
        if (dialog == null) {
            dialog = owner.getHost().showConfirmDialog(0, R.string.no_space_left_on_device, R.string.ok, new DiskFullDismissRunnable(this));
            // 72 hours in milliseconds
            CacheManager.clearExpiredVideos(259200000L);
            CacheManager.clearExpiredCache(259200000L);
            CacheManager.resetCacheDir();
            Logger.log("DiskUtils.resetCacheFolder()");
            AnalyticsAgent.getInstance().logEvent("NoSpaceLeftOnDevice_Show");
        }
    }
}
