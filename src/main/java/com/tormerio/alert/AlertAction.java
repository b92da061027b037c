package com.tormerio.alert;

/**
 * What an alert button does, by the "Type" number of its action in the config (0 to 4).
 */
public enum AlertAction {
    DoNotRate,
    Download,
    Rate,
    HateAndEmailTo,
    GoToURL;

    /** The action of that number; an unknown number is DoNotRate, which only closes the alert. */
    public static AlertAction fromValue(int value) {
        AlertAction[] actions = values();
        return value >= 0 && value < actions.length ? actions[value] : DoNotRate;
    }
}
