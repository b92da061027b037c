/*
 * Process-wide flag that PushAlertDialog sets to true when it builds an alert.
 */
package com.tormerio.push2;

public class AlertState {
	public static boolean alertShowing = false;
}
