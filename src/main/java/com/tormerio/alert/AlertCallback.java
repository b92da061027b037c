/*
 * Empty type; AlertSettings is passed as one to HSAlertView's constructors.
 */
package com.tormerio.alert;

public interface AlertCallback {
}
