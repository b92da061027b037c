/*
 * Steps carried as data with the animation-finished event, which AnimationObserver acts on.
 */
package com.galmelin.instamessage.free.profile;

public enum AnimationStep {
	MOVE_PHOTO,
	MOVE_BODY,
	SHOW_BADGE,
	LAST
}
