/*
 * Decides whether the exit prompt may appear, but shows nothing itself. loadConfig reads the
 * current condition and the alert data from the ExitAlert section. shouldShow tests them against
 * AppInfo usage figures, a stored never-show flag and a random draw. All state lives in one lazily
 * created instance.
 */
package com.tormerio.alert;

import java.util.Date;
import java.util.Map;
import java.util.Random;

import com.tormerio.app.AppInfo;
import com.tormerio.util.Logger;
import com.tormerio.util.MapUtils;
import com.tormerio.util.Preferences;

public class ExitAlert extends AlertBase {
    private static ExitAlert instance = null;
    private Map alertData = null;
    private int daysFromFirstUse;
    private double accumulatedUseTime;
    /**
     * Stays 5 only until a config condition is loaded; a condition without UseCount then sets it
     * to the 0 default passed in loadConfig.
     */
    private int useCount = 5;
    private int probability = 0;

    private ExitAlert() {
    }

    public static synchronized ExitAlert getInstance() {
        if (instance == null)
            instance = new ExitAlert();
        return instance;
    }

    public void loadConfig(Map data) {
        Map rateAlertData = MapUtils.getMap(data, "ExitAlert");
        if (rateAlertData != null) {
            Map currentConditionInfo = AlertSettings.getCurrentCondition(rateAlertData);

            if (currentConditionInfo != null) {
                this.probability = MapUtils.getInt(currentConditionInfo, 0, new String[]{"Probability"});
                this.daysFromFirstUse = MapUtils.getInt(currentConditionInfo, 0, new String[]{"DaysFromFirstUse"});
                this.accumulatedUseTime = MapUtils.getInt(currentConditionInfo, 0, new String[]{"AccumulatedUseTime"});
                this.useCount = MapUtils.getInt(currentConditionInfo, 0, new String[]{"UseCount"});
            }

            // Read whether or not a condition matched, so the thresholds can keep earlier values
            // while the alert text changes.
            this.alertData = MapUtils.getMap(rateAlertData, "Alert");
            Logger.debug("testing", "rate alert = " + alertData);
        }
    }

    public boolean shouldShow() {
        if (alertData == null || alertData.isEmpty()) {
            return false;
        }

        AppInfo appInfo = AppInfo.getInstance();
        // Seconds since first use, compared with whole days converted to seconds; for example, 2
        // days require 172,800.
        int timeLeft = (int) ((new Date().getTime() - appInfo.getFirstUseDate().getTime()) / 1000);
        boolean neverShow = Preferences.getBoolean("HSRateAlertNoPopUpForever");
        Random rand = new Random();
        int r = rand.nextInt(100);

        boolean shouldShow = !neverShow;
        shouldShow = shouldShow && timeLeft >= this.daysFromFirstUse * 24 * 3600;
        shouldShow = shouldShow && appInfo.getUsageTime() >= this.accumulatedUseTime * 60.0;
        shouldShow = shouldShow && appInfo.getUseCount() >= this.useCount;
        // nextInt(100) yields 0–99, so probability acts as a percentage: 0 never passes and 100
        // always does.
        shouldShow = shouldShow && r < this.probability;
        return shouldShow;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
