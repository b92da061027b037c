package com.tormerio.alert;

/**
 * Which alert put the current HSAlertView on screen.
 */
public enum AlertSource {
    HSRateAlert,
    HSPromoteAlert,
    HSMessageAlert
}
