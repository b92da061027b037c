/*
 * Callback through which an alert reports the action code of the pressed button.
 */
package com.tormerio.push2;

public interface AlertCallback {
	public void onActionSelected(int action);
}
