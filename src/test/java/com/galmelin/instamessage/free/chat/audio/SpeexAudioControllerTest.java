package com.galmelin.instamessage.free.chat.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltevia.TestSupport;
import com.galmelin.instamessage.free.AppTestSupport;
import com.galmelin.instamessage.free.chat.ChatTransferListener;
import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A voice message: microphone PCM recorded at 8 kHz, Speex-encoded (narrow band, quality 8) into
 * the chat's file of [int32 LE length][frame] records, and played back from that file.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeexAudioControllerTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    static class Events implements ChatTransferListener {
        volatile String recordedFile;
        final List<Float> positions = new ArrayList<Float>();
        volatile long startedId = -1;
        volatile long finishedId = -1;

        @Override
        public void onTextReceived(String text) {
            recordedFile = text;
        }

        @Override
        public void onProgressChanged(float progress) {
        }

        @Override
        public void onDurationSet(long duration) {
        }

        @Override
        public void onPositionProgress(long position, float progress) {
            positions.add(progress);
        }

        @Override
        public void onStarted(long time) {
            startedId = time;
        }

        @Override
        public void onFinished(long time) {
            finishedId = time;
        }
    }

    @Test
    public void recordedToneIsStoredAsSpeexFramesThatDecodeAndPlayForTheRecordedLength() throws Exception {
        // A 500 Hz tone at about real-time pace (one 20 ms frame per read).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * t / 8000.0));
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice_l").getPath();
        Events recording = new Events();
        SpeexAudioController recorder = new SpeexAudioController();
        recorder.startRecording(path, recording);
        Thread.sleep(400);
        recorder.stopRecording();
        AppTestSupport.waitFor(() -> recording.recordedFile != null);
        assertEquals(path, recording.recordedFile);

        int recordedSamples = Math.round(recorder.getRecordedSeconds() * 8000);
        assertTrue(recordedSamples > 160 * 20);
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        SpeexDecoder decoder = new SpeexDecoder(FrequencyBand.NARROW_BAND);
        int frames = 0;
        double energy = 0;
        int decodedSamples = 0;
        while (file.remaining() > 0) {
            byte[] frame = new byte[file.getInt()];
            // Speex narrow band at quality 8 is 15 kbit/s: 38 bytes per 20 ms frame instead of 320 of PCM.
            assertEquals(38, frame.length);
            file.get(frame);
            short[] pcm = decoder.decode(frame);
            assertEquals(160, pcm.length);
            if (frames >= 2) {
                for (short s : pcm) {
                    energy += (double) s * s;
                }
                decodedSamples += pcm.length;
            }
            frames++;
        }
        // Every recorded frame is in the file, none held back by the 16-frame batching. (A frame read
        // while stopRecording runs may be counted but not queued, or queued but not yet counted.)
        assertEquals(recordedSamples / 160, frames, 1);
        double rms = Math.sqrt(energy / decodedSamples);
        assertTrue("rms " + rms, rms > 8000 / Math.sqrt(2) * 0.5 && rms < 8000);

        Events playing = new Events();
        SpeexAudioController player = new SpeexAudioController();
        player.startPlaying(path, 77L, playing);
        assertEquals(77L, playing.finishedId);
        // The end of playback is posted 100 ms later, so the main looper runs its delayed tasks too.
        long end = System.currentTimeMillis() + 10000;
        while (playing.startedId != 77L && System.currentTimeMillis() < end) {
            TestSupport.idle();
            Thread.sleep(5);
        }
        assertEquals(77L, playing.startedId);
        assertEquals(AudioState.STOPPED, player.getState());
        assertEquals(frames * 160 / 8000f, player.getPlayedSeconds(), 1e-4);
        assertEquals(frames * 160 / 8000f, playing.positions.get(playing.positions.size() - 1), 1e-4);
    }
}
