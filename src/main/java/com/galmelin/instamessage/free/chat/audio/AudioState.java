/*
 * Distinguishes idle, recording and playing for one audio controller session.
 */
package com.galmelin.instamessage.free.chat.audio;

public enum AudioState {
    STOPPED, RECORDING, PLAYING
}
