/*
 * Builds an HSAlertView on the current activity and shows it. Below Ice Cream Sandwich it uses the
 * plain constructor; from Ice Cream Sandwich on it uses the themed one. If the view is valid, it
 * is registered with AlertSettings as the current alert for the given source.
 */
package com.tormerio.alert;

import android.os.Build;

import com.tormerio.util.AppContext;

import java.util.Map;

public abstract class AlertBase {
    protected AlertBase() {}

    protected static HSAlertView showAlert(Map alertData, AlertSource source) {
        HSAlertView alertView = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            alertView = new HSAlertView(AppContext.activity, alertData, AlertSettings.getInstance());
        }
        else {
            alertView = new HSAlertView(AppContext.activity, alertData, AlertSettings.getInstance(), "high");
        }

        // Invalid means the title or body text was missing. Such a view is never registered or
        // shown, and the caller gets null.
        if (alertView.isValid()) {
            AlertSettings.getInstance().setCurrentAlert(alertView, source);
            alertView.show();
        }
        else {
            alertView = null;
        }
        return alertView;
    }
}
