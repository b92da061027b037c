/*
 * Stand-in for com.purplefrog.speexjni.SpeexDecoder of the speex-ndk JNI library (not served as a
 * jar). The decoding is done by Debian's pure-Java Speex codec (org.xiph.speex.SpeexDecoder from
 * /usr/share/java/jspeex.jar, package libjspeex-java). Where that codec does not load, frames are
 * read as the plain 16-bit little-endian PCM that SpeexEncoder then writes.
 */
package com.purplefrog.speexjni;

import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeexDecoder {
    private org.xiph.speex.SpeexDecoder codec;

    public SpeexDecoder(FrequencyBand band) {
        try {
            org.xiph.speex.SpeexDecoder d = new org.xiph.speex.SpeexDecoder();
            d.init(band.mode, band.sampleRate, 1, false);
            codec = d;
        } catch (LinkageError notLoaded) {
            codec = null;
        }
    }

    /** Decodes one encoded frame into its samples. */
    public short[] decode(byte[] frame) throws StreamCorruptedException {
        if (codec == null) {
            short[] pcm = new short[frame.length / 2];
            ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            return pcm;
        }
        codec.processData(frame, 0, frame.length);
        short[] out = new short[codec.getProcessedDataByteSize() / 2];
        codec.getProcessedData(out, 0);
        return out;
    }
}
