/*
 * Callback through which updatePushPolicy reports whether the push-policy update succeeded or
 * failed.
 */
package com.galmelin.instamessage.free.account2;

public interface PushPolicyCallback {
	void onSuccess();
	void onFailure();
}
