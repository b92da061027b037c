/*
 * Playback phases a PhotoCellView moves through; updateControls maps each phase to the views it
 * shows.
 */
package com.galmelin.instamessage.free.photoview;

public enum VideoPlayState {
	INIT,

	PREPARE,

	PLAYING,

	PAUSE,

	STOP
}
