/*
 * Lists the states a voice clip can be in, from downloading to saved.
 */
package com.galmelin.instamessage.free.profile;

public enum VoiceRecordState {
    DOWNLOADING,
    DOWNLOAD_FAILD,
    NO_AUDIO,
    RECORDING,
    RECORDED,
    SAVED
}
