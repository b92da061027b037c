/*
 * Chooses and shows cross-promotion alerts from the PromoteAlert config section, and loadConfig
 * must run first. showPromoteAlert checks the minimum interval since the last shown promote alert.
 * pickAlert then filters the configured alerts with isEligible and draws one at random by Weight.
 * The picked alert's Market and URLScheme go into static fields, so HSAlertView's Download action
 * can open the store through download(). The shown time is kept in Preferences.
 */
package com.tormerio.alert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.app.AppInfo;
import com.tormerio.util.AppContext;
import com.tormerio.util.Logger;
import com.tormerio.util.MapUtils;
import com.tormerio.util.MarketUtils;
import com.tormerio.util.Preferences;

public class PromoteAlert extends AlertBase {
    private static PromoteAlert instance = null;
    /**
     * Minutes that must pass after a promote alert is shown before the next one.
     */
    private int minimumShowInterval;
    private List alerts = new ArrayList();
    private static String urlScheme = null;
    private static String market = null;

    private PromoteAlert() {
    }

    public static synchronized PromoteAlert getInstance() {
        if (instance == null)
            instance = new PromoteAlert();
        return instance;
    }

    private boolean canShow(AlertTiming timing) {
        Date lastShowTime = new Date(Preferences.getLong("PromoteAlertLastShownDate"));
        if (lastShowTime != null) {
            // 60L forces long arithmetic so large intervals cannot overflow int; for example, 30
            // minutes adds 1,800,000 ms to the last shown time.
            Date nextShowTime = new Date(lastShowTime.getTime() + this.minimumShowInterval * 60L * 1000L);
            Date today = new Date();

            // Blocked while the interval has not elapsed, and at app end also whenever the user
            // has left the app through an alert action.
            if ((nextShowTime.compareTo(today) > 0) ||
                    (timing == AlertTiming.ApplicationEnd && AlertSettings.getInstance().userLeftApp)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each check below can reject the alert, in this order: first-launch permission, timing flag,
     * inclusive date window, region lists, the promoted app already being installed, and the
     * target market being available. Any exception counts as ineligible.
     */
    private boolean isEligible(Map alert, AlertTiming timing) {
        if (alert == null)
            return false;

        Logger.debug("iHSAlertLibrary", "promote alert data is " + alert);
        try {
            // Check if first time to install app
            boolean allowFirstLaunch = MapUtils.getBoolean(alert, false, new String[]{"AllowFirstLaunchPromote"});
            if (AppInfo.getInstance().isFirstLaunch() && !allowFirstLaunch) {
                return false;
            }


            boolean appStart = MapUtils.getBoolean(alert, false, new String[]{"AppStart"});
            boolean appEnd = MapUtils.getBoolean(alert, false, new String[]{"AppEnd"});
            // The alert needs the flag that matches the requested timing: AppStart for
            // ApplicationStart, AppEnd for ApplicationEnd.
            if (!(timing == AlertTiming.ApplicationStart && appStart) && !(timing == AlertTiming.ApplicationEnd && appEnd))
                return false;

            Date today = new Date();

            Date startDate = MapUtils.getDate(alert, new Date(0), new String[]{"DateStart"});
            Date endDate = MapUtils.getDate(alert, new Date(0), new String[]{"DateEnd"});
            // Missing dates default to the epoch, so an alert without DateEnd never qualifies.
            if (today.compareTo(startDate) < 0 || today.compareTo(endDate) > 0)
                return false;

            String region = Locale.getDefault().getCountry();
            List regionFilters = MapUtils.getList(alert, "RegionFilter");
            if (regionFilters != null && !regionFilters.contains(region)) {
                Logger.debug("iHSAlertLibrary", "regionfilterkey");
                return false;
            }

            List regionExceptionFilters = MapUtils.getList(alert, "RegionException");
            if (regionExceptionFilters != null && regionExceptionFilters.contains(region)) {
                Logger.debug("iHSAlertLibrary", "regionexceptionkey");
                return false;
            }

            String localUrlScheme = MapUtils.getString(alert, "URLScheme");
            // Alerts whose target app is already installed, found through URLScheme, are skipped.
            if (AppContext.isAppInstalled(localUrlScheme)) {
                Logger.debug("iHSAlertLibrary", "installed app");
                return false;
            }

            String localMarket = MapUtils.getString(alert, "Market");
            if (!MarketUtils.getInstance().isMarketAvailable(AppContext.context, localMarket)) {
                Logger.debug("iHSAlertLibrary", "not market existed");
                return false;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        Logger.debug("iHSAlertLibrary", "isAlertEligibleToShow return true");
        return true;
    }

    /**
     * Weighted random choice: a draw below the summed weights lands in one alert's cumulative
     * range. With weights 2, 5 and 3 the total is 10. A draw of 8 passes the running totals 2 and
     * 7 and lands on the third alert, while 0–1 pick the first.
     */
    private Map pickAlert(AlertTiming timing) {
        List eligibleAlerts = new ArrayList();

        int totalWeight = 0;
        for (int index = 0; index < alerts.size(); index++) {
            Map alert = (Map) alerts.get(index);
            if (isEligible(alert, timing)) {
                eligibleAlerts.add(alert);
                totalWeight += MapUtils.getInt(alert, 0, new String[]{"Weight"});
            }
        }

        // With no eligible alert, or all weights zero, it returns null, since nextInt needs a
        // positive bound.
        if (eligibleAlerts.size() == 0 || totalWeight == 0) {
            return null;
        }

        Random rand = new Random();
        int weight = rand.nextInt(totalWeight);

        int index = 0;
        Map alertData;

        int i = MapUtils.getInt((Map) eligibleAlerts.get(0), new String[]{"Weight"});
        // Stops at the last alert; because the draw is below the total, an alert of weight 0 is
        // never landed on.
        while (index < eligibleAlerts.size() - 1 && weight >= i) {
            i += MapUtils.getInt((Map) eligibleAlerts.get(index + 1), 0, new String[]{"Weight"});
            ++index;
        }

        alertData = (Map) eligibleAlerts.get(index);
        if (alertData != null) {
            // Remembered for download(), which runs when the dialog's Download action is chosen.
            market = (String) alertData.get("Market");
            urlScheme = (String) alertData.get("URLScheme");
        }

        return alertData;
    }


    public void loadConfig(Map data) {
        // Reset first, so a config without this section or without Alerts leaves an empty list and
        // a zero interval.
        alerts = null;

        Map promoteAlertData = MapUtils.getMap(data, "PromoteAlert");
        if (promoteAlertData != null) {
            minimumShowInterval = MapUtils.getInt(promoteAlertData, 0, new String[]{"MinimumShowInterval"});
            alerts = MapUtils.getList(promoteAlertData, "Alerts");
        }

        if (alerts == null) {
            alerts = new ArrayList<Map>();
            minimumShowInterval = 0;
        }
    }

    public void download() {
        MarketUtils.getInstance().openMarket(AppContext.activity, market, urlScheme);
    }

    public HSAlertView showPromoteAlert() {
        // Only ApplicationStart is checked here, so alerts flagged only AppEnd never appear
        // through this method.
        if (canShow(AlertTiming.ApplicationStart)) {
            Map alertData = pickAlert(AlertTiming.ApplicationStart);
            if (alertData != null) {
                AnalyticsAgent.getInstance().logEvent("HSPromoteAlert_Showed");
                HSAlertView alertView = showAlert(alertData, AlertSource.HSPromoteAlert);
                if (alertView != null) {
                    // The interval restarts only when a dialog actually appeared.
                    Preferences.putLong("PromoteAlertLastShownDate", new Date().getTime());
                }
                return alertView;
            }
        }

        return null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void clearAlerts() {
        if (alerts != null) {
            alerts.clear();
        }
    }
}
