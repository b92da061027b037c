package com.tormerio.apps.framework.sub;

import android.content.Context;

import com.tormerio.alert.AlertSettings;
import com.tormerio.alert.MessageAlert;
import com.tormerio.alert.PromoteAlert;
import com.tormerio.alert.RateAlert;
import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.analytics.FacebookTracker;
import com.tormerio.analytics.FlurryTracker;
import com.tormerio.util.AppContext;
import com.tormerio.util.ConfigManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Follows the app's usage sessions (observing push2.EventHub: 0 when a session starts, the end
 * time when it ends) and starts and stops the analytics trackers' sessions with them. Tracker
 * keys come from config.ya, section Analytics (FlurryKey, FacebookID); a tracker without its key
 * stays off. A session start also shows at most one remote-config alert (none while one is on
 * screen): a message alert, else a promotion, else the rate prompt.
 */
public class FrameworkApplication implements Observer {

    private static final FrameworkApplication instance = new FrameworkApplication();

    private final FacebookTracker facebookTracker = new FacebookTracker();

    public static Observer getInstance() {
        return instance;
    }

    private FrameworkApplication() {
    }

    @Override
    public void update(Observable observable, Object data) {
        Context context = AppContext.context;
        FlurryTracker flurryTracker = AnalyticsAgent.getInstance().getFlurryTracker();
        if (Long.valueOf(0L).equals(data)) {
            String flurryKey = ConfigManager.getInstance().getString("Analytics", "FlurryKey");
            if (flurryKey != null) {
                flurryTracker.setApiKey(flurryKey);
            }
            String facebookId = ConfigManager.getInstance().getString("Analytics", "FacebookID");
            if (facebookId != null) {
                facebookTracker.setFacebookId(facebookId);
            }
            flurryTracker.start(context);
            facebookTracker.start(context);
            if (!AlertSettings.getInstance().alertShowing && MessageAlert.getInstance().showMessageAlert() == null
                    && PromoteAlert.getInstance().showPromoteAlert() == null) {
                RateAlert.getInstance().showRateAlert();
            }
        } else {
            flurryTracker.stop();
            facebookTracker.stop();
        }
    }
}
