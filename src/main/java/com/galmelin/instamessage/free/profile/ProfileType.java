/*
 * Own profile in the main tab (ME_ROOT), own profile opened elsewhere (ME_OTHER), or another user
 * (OTHER).
 */
package com.galmelin.instamessage.free.profile;

public enum ProfileType {
	ME_ROOT,
	ME_OTHER,
	OTHER
}
