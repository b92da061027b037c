/*
 * Stand-in for com.purplefrog.speexjni.FrequencyBand of the speex-ndk JNI library (not served as a
 * jar). Only the band the app uses is here; the numbers are the ones Debian's pure-Java Speex codec
 * (org.xiph.speex, /usr/share/java/jspeex.jar) takes for it.
 */
package com.purplefrog.speexjni;

public enum FrequencyBand {
    NARROW_BAND(0, 8000);

    /** Speex mode: 0 narrow band. */
    final int mode;
    final int sampleRate;

    FrequencyBand(int mode, int sampleRate) {
        this.mode = mode;
        this.sampleRate = sampleRate;
    }
}
