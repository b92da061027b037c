package com.tormerio.alert;

import android.content.Context;

import com.tormerio.app.AppInfo;
import com.tormerio.config.RestrictionManager;
import com.tormerio.util.AppContext;
import com.tormerio.util.MapUtils;
import com.tormerio.util.Preferences;

import java.util.Locale;
import java.util.Map;

/**
 * State shared by the alerts: the alert on screen, whether the user left the app through an
 * alert, and whether the rate prompt may still come (stored as "HSRateAlertNoPopUpForever").
 */
public class AlertSettings implements AlertCallback {

    private static final String NO_POP_UP_FOREVER_KEY = "HSRateAlertNoPopUpForever";

    private static AlertSettings instance;

    public boolean userLeftApp = false;

    public boolean alertShowing = false;

    public boolean rateAlertPending = true;

    private HSAlertView currentAlert;

    private AlertSource currentSource;

    private AlertSettings() {
        rateAlertPending = !Preferences.getBoolean(NO_POP_UP_FOREVER_KEY);
    }

    public static synchronized AlertSettings getInstance() {
        if (instance == null) {
            instance = new AlertSettings();
        }
        return instance;
    }

    /**
     * A text of the alert config: either a plain string or a map of texts by language
     * ("zh_CN" or "zh" form of the device locale, else "Default", else "en").
     */
    public static String getText(Map data, String key) {
        Object value = data == null ? null : data.get(key);
        if (value instanceof Map) {
            Map texts = (Map) value;
            Locale locale = Locale.getDefault();
            String[] keys = {locale.getLanguage() + "_" + locale.getCountry(), locale.getLanguage(), "Default", "en"};
            for (String k : keys) {
                if (texts.get(k) != null) {
                    return texts.get(k).toString();
                }
            }
            return null;
        }
        return value == null ? null : value.toString();
    }

    /**
     * The show conditions that apply to this version: "Conditions" holds one map per app version
     * and a "Default" one; without "Conditions", the "Condition" map applies to every version.
     */
    public static Map getCurrentCondition(Map alertData) {
        Map conditions = MapUtils.getMap(alertData, "Conditions");
        if (conditions == null) {
            return MapUtils.getMap(alertData, "Condition");
        }
        Map forVersion = MapUtils.getMap(conditions, AppInfo.getInstance().getVersion());
        return forVersion != null ? forVersion : MapUtils.getMap(conditions, "Default");
    }

    /** The icon of the alerts: the app's own. */
    public int getIcon() {
        Context context = AppContext.context;
        return context == null ? android.R.drawable.ic_dialog_info : context.getApplicationInfo().icon;
    }

    public void setCurrentAlert(HSAlertView alertView, AlertSource source) {
        currentAlert = alertView;
        currentSource = source;
        alertShowing = true;
    }

    /** Stores whether the rate prompt may come again. */
    public void saveState() {
        Preferences.putBoolean(NO_POP_UP_FOREVER_KEY, !rateAlertPending);
    }

    /** The rate prompt never comes again. */
    public void disableRateReminder() {
        rateAlertPending = false;
        saveState();
    }

    /** The extra name under which a rate button's engagement id is broadcast. */
    public String getEngagementIdKey() {
        return "EngagementID";
    }

    public String getEmailAddress() {
        return RestrictionManager.getInstance().getString("Application", "HateEmail", "EmailAddress");
    }

    public String getEmailTitle() {
        return RestrictionManager.getInstance().getStringWithDefault("", new String[] {"Application", "HateEmail", "EmailTitle"});
    }

    public String getEmailContents() {
        return RestrictionManager.getInstance().getStringWithDefault("", new String[] {"Application", "HateEmail", "EmailContents"});
    }
}
