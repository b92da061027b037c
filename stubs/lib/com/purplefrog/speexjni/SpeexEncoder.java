/*
 * Stand-in for com.purplefrog.speexjni.SpeexEncoder of the speex-ndk JNI library (not served as a
 * jar). The encoding is done by Debian's pure-Java Speex codec (org.xiph.speex.SpeexEncoder from
 * /usr/share/java/jspeex.jar, package libjspeex-java). Where that codec does not load, frames are
 * kept as plain 16-bit little-endian PCM, which SpeexDecoder reads back the same way.
 */
package com.purplefrog.speexjni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeexEncoder {
    private org.xiph.speex.SpeexEncoder codec;
    private final int frameSize;

    public SpeexEncoder(FrequencyBand band, int quality) {
        int size = band.sampleRate / 50;
        try {
            org.xiph.speex.SpeexEncoder e = new org.xiph.speex.SpeexEncoder();
            e.init(band.mode, quality, band.sampleRate, 1);
            codec = e;
            size = e.getFrameSize();
        } catch (LinkageError notLoaded) {
            codec = null;
        }
        frameSize = size;
    }

    /** Samples in one frame (160 for narrow band). */
    public int getFrameSize() {
        return frameSize;
    }

    /**
     * Encodes one frame. Callers hand in at most getFrameSize() samples; a shorter frame is padded
     * with silence, and samples past one frame are not encoded.
     */
    public byte[] encode(short[] samples) {
        short[] frame = new short[frameSize];
        System.arraycopy(samples, 0, frame, 0, Math.min(samples.length, frameSize));
        if (codec == null) {
            ByteBuffer pcm = ByteBuffer.allocate(frameSize * 2).order(ByteOrder.LITTLE_ENDIAN);
            pcm.asShortBuffer().put(frame);
            return pcm.array();
        }
        codec.processData(frame, 0, frameSize);
        byte[] out = new byte[codec.getProcessedDataByteSize()];
        codec.getProcessedData(out, 0);
        return out;
    }
}
