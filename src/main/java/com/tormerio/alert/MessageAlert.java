/*
 * Keeps a stored set of message alerts in step with the remote config and shows the best eligible
 * one. updateConfig reloads the map stored under storageKey and merges the MessageAlert section
 * into it. The merge drops alerts no longer sent and keeps each alert's HasShown mark.
 * showMessageAlert picks the top eligible alert, marks it shown, saves, and passes it to
 * AlertBase.showAlert. State lives in one lazily created instance.
 */
package com.tormerio.alert;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.util.LocalStorage;
import com.tormerio.util.Logger;
import com.tormerio.util.MapUtils;

public class MessageAlert extends AlertBase {
    private static MessageAlert instance = null;
    /**
     * Key for both loading and saving the local alert map; it has to be set before updateConfig or
     * showMessageAlert runs.
     */
    public static String storageKey = null;
    private Map localAlerts;

    private MessageAlert() {
    }

    /**
     * Positive when alert1 ranks higher: the larger Priority wins, so 5 against 3 gives 2. Equal
     * priorities fall back to DateStart, where the later start ranks higher and a missing date
     * counts as the epoch.
     */
    private int compareAlertPriority(Map alert1, Map alert2) {
        int priority1 = MapUtils.getInt(alert1, 0, new String[]{"Priority"});
        int priority2 = MapUtils.getInt(alert2, 0, new String[]{"Priority"});

        if (priority1 == priority2){
            Date date1 = MapUtils.getDate(alert1, new Date(0), new String[]{"DateStart"});
            Date date2 = MapUtils.getDate(alert2, new Date(0), new String[]{"DateStart"});
            return date1.compareTo(date2);
        }
        else{
            return (priority1 - priority2);
        }

    }

    public static synchronized MessageAlert getInstance() {
        if (instance == null)
            instance = new MessageAlert();
        return instance;
    }

    private Map mergeRemoteAlerts(Map remoteAlerts) {
        Logger.debug("message alert local alerts data is " + this.localAlerts);
        Logger.debug("message alert remot alerts data is " + remoteAlerts);
        // An empty or missing remote section leaves local alerts untouched and unsaved, so nothing
        // is pruned when no config arrives.
        if (remoteAlerts == null || remoteAlerts.isEmpty()) {
            return this.localAlerts;
        }

        //只保留networkalert里面已经有的数据
        for (Iterator<Map.Entry> iterator = this.localAlerts.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry alert = iterator.next();
            if (remoteAlerts.containsKey(alert.getKey()) == false) {
                iterator.remove();
            }
        }

        Logger.debug("start finding showing alert now.");
        Set<String> remoteAlertKeys = remoteAlerts.keySet();
        for (String key : remoteAlertKeys) {
            Logger.debug("alert key is " + key);
            Map remotAlertData = MapUtils.getMap(remoteAlerts, key);
            Map localAlertData = MapUtils.getMap(this.localAlerts, key);
            Logger.debug("local alert data is " + localAlertData);
            Logger.debug("remot alert data is " + remotAlertData);

            // Remote fields win, but a HasShown already stored locally is carried over, so a seen
            // alert stays seen after a refresh. Alerts new to this device start unshown.
            Map mergedData = new HashMap<String,Object>(remotAlertData);
            if (localAlertData != null) {
                if (localAlertData.containsKey("HasShown")) {
                    mergedData.put("HasShown", localAlertData.get("HasShown"));
                    Logger.debug("SET has show TRUE ");
                }
            }
            else {
                mergedData.put("HasShown", false);
                Logger.debug("SET has show FALSE ");
            }
            this.localAlerts.put(key, mergedData);
        }
        LocalStorage.save((HashMap)localAlerts, storageKey);

        return this.localAlerts;
    }

    /**
     * An alert qualifies only when all of these hold: it has an ID, and it is not yet shown unless
     * AlwaysShow is set. Today must fall inside the inclusive DateStart–DateEnd window. The device
     * country must pass the RegionFilter and RegionException lists when they are present.
     */
    private boolean isEligible(Map alert) {
        if (alert == null || alert.containsKey("ID") == false) {
            return false;
        }

        boolean hasShown = MapUtils.getBoolean(alert, false, new String[]{"HasShown"});
        boolean alwaysShow = MapUtils.getBoolean(alert, false, new String[]{"AlwaysShow"});
        if (hasShown && !alwaysShow) {
            return false;
        }

        boolean dateMatched = true;
        Date dateStart = MapUtils.getDate(alert, new Date(0), new String[]{"DateStart"});
        // A missing DateEnd defaults to the epoch, which puts today past the end, so such an alert
        // never qualifies.
        Date dateEnd = MapUtils.getDate(alert, new Date(0), new String[]{"DateEnd"});
        Date today = new Date();
        dateMatched = dateMatched && today.compareTo(dateStart) >= 0 && today.compareTo(dateEnd) <= 0;
        if (!dateMatched) {
            return false;
        }

        // The country comes from the default locale; an empty RegionFilter list therefore excludes
        // every region.
        String region = Locale.getDefault().getCountry();
        boolean regionFilterMatched = true;
        List regionFilters = MapUtils.getList(alert, "RegionFilter");
        if (regionFilters != null) {
            regionFilterMatched = regionFilterMatched && regionFilters.contains(region);
        }
        if (!regionFilterMatched) {
            return false;
        }

        boolean regionExceptionMatched = true;
        List regionExceptionFilters = MapUtils.getList(alert, "RegionException");
        if (regionExceptionFilters != null) {
            regionExceptionMatched = regionExceptionMatched && !regionExceptionFilters.contains(region);
        }
        return regionExceptionMatched;
    }

    private Map pickTopAlert() {
        if (localAlerts == null || localAlerts.isEmpty()) {
            return null;
        }

        Set<String> keys = localAlerts.keySet();
        Map topAlert = null;
        for (String aKey : keys) {
            Map alertData = (Map) localAlerts.get(aKey);
            // The current pick is replaced only when the new alert ranks strictly higher, so among
            // exact ties the one met first in key iteration order stays.
            if (isEligible(alertData) && (topAlert == null || compareAlertPriority(topAlert, alertData) < 0)) {
                topAlert = alertData;
            }
        }

        // Marked shown and saved before display, so an alert that AlertBase then rejects as
        // invalid is still recorded as shown.
        if (topAlert != null) {
            topAlert.put("HasShown", true);
            LocalStorage.save((HashMap)localAlerts, storageKey);
            Logger.debug("iHSAlertLibrary", "Top message alert data is " + topAlert.toString());
        }
        return topAlert;
    }

    private void loadLocalAlerts() {
        clearAlerts();

        localAlerts = LocalStorage.load(MessageAlert.storageKey);
        if (localAlerts != null) {
            return;
        }
        // With nothing stored yet, start from an empty map so merging and picking can proceed.
        localAlerts = new HashMap<String,Map>();
    }

    public void updateConfig(Map data) {
        // Load local configuration
        loadLocalAlerts();
        // Get remote configuration
        Map remoteData = MapUtils.getMap(data, "MessageAlert");
        if (remoteData == null) {
            // Passing an empty map keeps the stored alerts as they are instead of discarding them.
            mergeRemoteAlerts(new HashMap<String,Map>());
        } else {
            mergeRemoteAlerts(remoteData);
        }
    }

    public void clearAlerts() {
        if (localAlerts != null) {
            localAlerts.clear();
        }
    }

    public HSAlertView showMessageAlert() {
        Map alertData = pickTopAlert();
        if (alertData != null && !alertData.isEmpty()) {
            AnalyticsAgent analytics = AnalyticsAgent.getInstance();
            analytics.logEvent("HSMessageAlert_Showed");

            return showAlert(alertData, AlertSource.HSMessageAlert);
        }

        return null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
