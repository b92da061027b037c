package com.tormerio.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Whether Google's and Facebook's services are blocked where the device is: decided by the
 * country of the mobile network (else the SIM, else the locale). Both are blocked in mainland China.
 */
public class NetworkUtils {

    private static final String[] BLOCKED_COUNTRIES = {"cn"};

    public static boolean isGoogleBlocked() {
        return isBlockedCountry(getCountry());
    }

    public static boolean isFacebookBlocked() {
        return isBlockedCountry(getCountry());
    }

    private static boolean isBlockedCountry(String country) {
        for (String c : BLOCKED_COUNTRIES) {
            if (c.equalsIgnoreCase(country)) {
                return true;
            }
        }
        return false;
    }

    private static String getCountry() {
        Context context = AppContext.context;
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String country = tm.getNetworkCountryIso();
                    if (country == null || country.length() == 0) {
                        country = tm.getSimCountryIso();
                    }
                    if (country != null && country.length() > 0) {
                        return country;
                    }
                }
            } catch (Exception e) {
                Logger.error("NetworkUtils", "country lookup failed: " + e);
            }
        }
        return Locale.getDefault().getCountry();
    }
}
