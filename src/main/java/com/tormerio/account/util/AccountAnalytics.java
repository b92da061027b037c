/*
 * Static helpers that report account sign-up, logout, bind and unbind outcomes to the shared
 * AnalyticsAgent. Each call builds a fresh map: the From key holds the account type's lowercase
 * name and the Reason key holds the caller's text. The map is then logged under a fixed event
 * name. The logout methods carry no From key.
 */
package com.tormerio.account.util;

import com.tormerio.analytics.AnalyticsAgent;
import com.tormerio.account.type.AccountType;

import java.util.HashMap;
import java.util.Map;

public class AccountAnalytics {

    public static void reportLogoutSucceeded() {
        AnalyticsAgent.getInstance().logEvent("HSAccount_Logout_Succeeded");
    }

    public static void reportSignUpSucceeded(AccountType accountType) {

        Map keys = new HashMap();
        // A null accountType throws NullPointerException here before anything is logged, and the
        // same holds in every method that takes a type.
        keys.put("From", accountType.getLowerName());
        AnalyticsAgent.getInstance().logEvent("HSAccount_SignUp_Succeeded", keys);

    }

    public static void reportSignUpFailed(AccountType accountType, String reason) {

        Map keys = new HashMap();
        keys.put("From", accountType.getLowerName());
        // A null reason is stored as a null value, which HashMap accepts.
        keys.put("Reason", reason);

        AnalyticsAgent.getInstance().logEvent("HSAccount_SignUp_Failed", keys);
    }

    public static void reportLogoutFailed(String reason) {
        Map keys = new HashMap();
        keys.put("Reason", reason);

        AnalyticsAgent.getInstance().logEvent("HSAccount_Logout_Failed", keys);
    }

    public static void reportBindSucceeded(AccountType accountType) {
        Map keys = new HashMap();
        keys.put("From", accountType.getLowerName());
        AnalyticsAgent.getInstance().logEvent("HSAccount_Bind_Succeeded", keys);
    }

    /**
     * Example: (FACEBOOK, "timeout") logs HSAccount_Bind_Failed with From=facebook and
     * Reason=timeout.
     */
    public static void reportBindFailed(AccountType accountType, String reason) {
        Map keys = new HashMap();

        keys.put("From", accountType.getLowerName());
        keys.put("Reason", reason);

        AnalyticsAgent.getInstance().logEvent("HSAccount_Bind_Failed", keys);
    }

    public static void reportUnbindSucceeded(AccountType accountType) {
        Map keys = new HashMap();
        keys.put("From", accountType.getLowerName());
        AnalyticsAgent.getInstance().logEvent("HSAccount_Unbind_Succeeded", keys);
    }

    public static void reportUnbindFailed(AccountType accountType, String reason) {
        Map keys = new HashMap();

        keys.put("From", accountType.getLowerName());
        keys.put("Reason", reason);

        AnalyticsAgent.getInstance().logEvent("HSAccount_Unbind_Failed", keys);
    }
}
