package com.tormerio.remoteconfig.core;

import com.tormerio.alert.ExitAlert;
import com.tormerio.alert.MessageAlert;
import com.tormerio.alert.PromoteAlert;
import com.tormerio.alert.RateAlert;
import com.tormerio.config.RestrictionManager;

import java.util.Map;

/**
 * Hands the remote config's "Data" dictionary to the alerts (rate, exit, promote, message) each
 * time the config has been (re)loaded.
 */
public class RemoteConfigManager {

    private static RemoteConfigManager instance;

    public static synchronized RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    /** Loads the alerts on a thread of their own. */
    public void loadAsync() {
        new AsyncLoadThread(this).start();
    }

    synchronized void loadConfigAndAlerts() {
        Map data = RestrictionManager.getInstance().getDataMap();
        RateAlert.getInstance().loadConfig(data);
        ExitAlert.getInstance().loadConfig(data);
        PromoteAlert.getInstance().loadConfig(data);
        MessageAlert.storageKey = "HSMessageAlert";
        MessageAlert.getInstance().updateConfig(data);
    }
}
