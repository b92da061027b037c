/*
 * When a promote alert may appear, matched against its AppStart/AppEnd flags.
 */
package com.tormerio.alert;

public enum AlertTiming {
    ApplicationStart,
    ApplicationEnd
}
