/*
 * Holds the rate-prompt config and decides when to show it. loadConfig reads the current condition
 * and alert text from the RateAlert section. showRateAlert and showRateDialog each re-run
 * checkConditions and store the result in shouldShow. On success they log an event and show an
 * HSAlertView through AlertBase or a RateAlertDialog. HSAlertView.handleAction clears shouldShow
 * once any action is taken.
 */
package com.tormerio.alert;

import java.util.Date;
import java.util.Map;
import java.util.Random;

import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.app.AppInfo;
import com.tormerio.util.AppContext;
import com.tormerio.util.Logger;
import com.tormerio.util.MapUtils;
import com.tormerio.util.Preferences;

public class RateAlert extends AlertBase {
    private static RateAlert instance = null;
    private Map alertData = null;
    private int daysFromFirstUse;
    private double accumulatedUseTime;
    private int useCount = 5;
    private int probability = 0;
    private boolean shouldShow = false;

    private RateAlert() {
    }

    public static synchronized RateAlert getInstance() {
        if (instance == null)
            instance = new RateAlert();
        return instance;
    }

    /**
     * All of these must hold: no stored never-show flag, at least daysFromFirstUse days since
     * first use, and usage time at least accumulatedUseTime × 60 (10 gives 600). The use count
     * must be at least useCount, and a 0–99 draw must fall below probability. Empty or unloaded
     * alert data fails at once.
     */
    private boolean checkConditions() {
        if (alertData == null || alertData.isEmpty()) {
            return false;
        }

        AppInfo appInfo = AppInfo.getInstance();
        int timeLeft = (int) ((new Date().getTime() - appInfo.getFirstUseDate().getTime()) / 1000);
        boolean neverShow = Preferences.getBoolean("HSRateAlertNoPopUpForever");
        Random rand = new Random();
        int r = rand.nextInt(100);

        boolean shouldShow = !neverShow;
        // Days become seconds to match timeLeft; for example, 3 days need 259,200 seconds.
        shouldShow = shouldShow && timeLeft >= this.daysFromFirstUse * 24 * 3600;
        shouldShow = shouldShow && appInfo.getUsageTime() >= this.accumulatedUseTime * 60.0;
        shouldShow = shouldShow && appInfo.getUseCount() >= this.useCount;
        // probability works as a percentage: 25 passes about a quarter of calls, and 0 never
        // passes.
        shouldShow = shouldShow && r < this.probability;

        return shouldShow;
    }

    public void loadConfig(Map data) {
        Map rateAlertData = MapUtils.getMap(data, "RateAlert");
        if (rateAlertData != null) {
            Map currentConditionInfo = AlertSettings.getCurrentCondition(rateAlertData);

            if (currentConditionInfo != null) {
                this.probability = MapUtils.getInt(currentConditionInfo, 0, new String[]{"Probability"});
                this.daysFromFirstUse = MapUtils.getInt(currentConditionInfo, 0, new String[]{"DaysFromFirstUse"});
                this.accumulatedUseTime = MapUtils.getInt(currentConditionInfo, 0, new String[]{"AccumulatedUseTime"});
                this.useCount = MapUtils.getInt(currentConditionInfo, 0, new String[]{"UseCount"});
            }

            Logger.debug("rate alert show conditions: probability =  " + probability
                    + ",days = " + daysFromFirstUse
                    + ", used time = " + accumulatedUseTime
                    + ", used count = " + useCount);

            // Loaded even when no condition matched, in which case the thresholds keep their
            // previous or default values.
            this.alertData = MapUtils.getMap(rateAlertData, "Alert");
            Logger.debug("rate alert = " + alertData);
        }
    }

    public void setShouldShow(boolean data) {
        shouldShow = data;
    }

    /**
     * Empties the alert map in place, which makes checkConditions fail until loadConfig runs
     * again.
     */
    public void reset() {
        if (alertData != null) {
            alertData.clear();
        }

        shouldShow = false;
    }

    public HSAlertView showRateAlert() {
        shouldShow = checkConditions();
        Logger.debug("check show rate alert result is = " + shouldShow);

        if (shouldShow) {
            AnalyticsAgent analytics = AnalyticsAgent.getInstance();
            analytics.logEvent("HSRateAlert_Showed");

            return showAlert(alertData, AlertSource.HSRateAlert);
        }

        return null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public RateAlertDialog showRateDialog() {
        shouldShow = checkConditions();
        if (shouldShow) {

            AnalyticsAgent analytics = AnalyticsAgent.getInstance();
            analytics.logEvent("HSRateAlert_Showed");

            // Unlike showRateAlert, this path skips AlertBase.showAlert, so no validity check runs
            // and AlertSettings is not told about a current alert.
            RateAlertDialog rateAlertDialog = new RateAlertDialog(AppContext.activity, alertData, AlertSettings.getInstance());
            rateAlertDialog.show();
            return rateAlertDialog;
        }
        else {
            return null;
        }
    }
}
