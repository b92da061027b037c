/*
 * Records microphone audio to a file of Speex frames and plays such files back, reporting progress
 * to a listener through a handler. Recording runs two threads: one reads 8 kHz mono 16-bit chunks
 * into the shared buffer, the other drains them in batches, encodes each chunk and writes a 4-byte
 * little-endian length before every frame. Playback reads that same framing, decodes each frame
 * and streams it to an AudioTrack. The state field steers the loops: setting it to STOPPED ends
 * both recording threads and the play loop. A controller serves one session, since totalSamples is
 * never reset.
 */
package com.galmelin.instamessage.free.chat.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import com.galmelin.instamessage.free.chat.ChatTransferListener;
import com.tormerio.util.Logger;
import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoder;
import com.purplefrog.speexjni.SpeexEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SpeexAudioController {
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    AudioRecord recorder;
    AudioTrack audioTrack;
    /**
     * Written by the public calls and read without locking by the worker threads; each worker loop
     * ends once it leaves RECORDING or PLAYING.
     */
    AudioState state = AudioState.STOPPED;
    /**
     * Matches the 8000 Hz hard-coded in startRecording and turns sample counts into seconds.
     */
    private int sampleRate = 8000;
    /**
     * Set to FINISHED only by onWorkFinished; discard checks it to decide whether the file can be
     * deleted at once.
     */
    private WorkState workState = WorkState.INITED;
    String filePath = null;
    ChatTransferListener listener = null;
    /**
     * Running count of samples read or decoded, kept as a float so that division by sampleRate
     * yields fractional seconds.
     */
    private float totalSamples = 0;
    boolean keepFile = true; //true is keep file after recording and playing, false is discard after recording and playing
    /**
     * Serializes writes to audioTrack in the play thread against releaseAudioTrack, which releases
     * the track and nulls the field.
     */
    Lock trackLock = null;
    /**
     * Set only by startPlaying and passed back in the listener callbacks.
     */
    long messageId = -1;
    /**
     * Carries recorded chunks from the recording thread to the encoding thread.
     */
    CommonBuffer commonBuffer = new CommonBuffer();

    Handler handler;
    public SpeexAudioController() {
        trackLock = new ReentrantLock();
        // Bound to the constructing thread's Looper, so every listener callback posted through it
        // runs on that thread; constructing on a thread without a Looper throws.
        handler = new Handler();
    }

    /**
     * Producer: reads up to bufferSize samples per call into a reused array, queues a copy and
     * wakes the encoder after each chunk, until state leaves RECORDING.
     */
    private void startRecordThread(final int bufferSize, final ChatTransferListener listener) {
        Thread recordingThread = new Thread() {
            public void run() {
                if (recorder != null) {
                    // A recorder that failed to initialize never becomes initialized, so the
                    // thread ends here.
                    synchronized (this) {
                        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                            Logger.log("ihsaudio", "record not inited");
                            return;
                        }
                    }
                    try {
                        recorder.startRecording();
                        short audioData[] = new short[bufferSize];
                        while (state==AudioState.RECORDING) {
                            commonBuffer.lock();
                            // stopRecording releases the recorder only after taking this lock.
                            if (state != AudioState.RECORDING) {
                                commonBuffer.unlock();
                                break;
                            }
                            long packets = recorder.read(audioData, 0, bufferSize);
                            // A copy is queued because audioData is overwritten by the next read
                            // while the encoder may still hold the queued chunk.
                            short [] audioData1 = audioData.clone();
                            commonBuffer.getQueue().add(audioData1);
                            // Wakes the encoder if it is waiting for a full batch.
                            commonBuffer.signalWaiter();
                            commonBuffer.unlock();
                            // Called outside the lock; while recording, only this thread updates
                            // totalSamples.
                            updatePlayTime(packets);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        recordingThread.start();
    }
    /**
     * Posts progress only when the count of whole tenths of a second changes. E.g. at 8000 Hz, 760
     * samples give 0.95, truncated to 0; adding 160 gives 920 samples and 1.15, truncated to 1, so
     * onProgressChanged(0.1) is posted.
     */
    private void updatePlayTime(final long samples) {
        int oldSecond10 = (int)(totalSamples * 10/ sampleRate);
        totalSamples += samples;
        final int currentTenths = (int)(totalSamples * 10/ sampleRate);
        if(currentTenths != oldSecond10&& listener!=null){
            Logger.log("audiotime", "post: "+currentTenths/10.0f);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener may be cleared between posting and running, so it is checked
                    // again here.
                    if(listener != null){
                        listener.onProgressChanged(currentTenths/10.0f);
                    }
                }
            });
        }
    }

    /**
     * Consumer thread: recreates the output file empty, encodes until recording has stopped and
     * the buffer is drained, then finishes the work. If the file cannot be created or opened, the
     * thread returns without calling onWorkFinished, so workState stays RUNNING.
     */
    private void startEncodeThread(final SpeexEncoder encoder){
        Thread encodeThread = new Thread(){
            @Override
            public void run() {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream output;
                try {
                    file.createNewFile();
                    output = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                encodeToFile(output, encoder);
                onWorkFinished();
            }
        };
        encodeThread.start();
    }

    /**
     * Loops until the queue is empty and state is STOPPED. Each pass takes, under the lock, the
     * largest multiple of 16 queued chunks, then encodes them with the lock released so the
     * recorder is not blocked. E.g. 37 queued chunks leave remainder 5, so 32 are taken and 5
     * stay. Fewer than 16 while recording means waiting for a signal; fewer than 16 once stopped
     * means the tail is taken whole.
     */
    private void encodeToFile(FileOutputStream fileOutputStream, SpeexEncoder encoder) {
        try {
            while (true) {
                commonBuffer.lock();
                LinkedList encodeList = new LinkedList();
                LinkedList queuelist = commonBuffer.getQueue();
                int queuelistSize = queuelist.size();

                if(queuelistSize == 0 && state == AudioState.STOPPED){
                    Logger.log("ihsaudio", "write data is finished");
                    commonBuffer.unlock();
                    break;
                }else {
                    Logger.log("ihsaudio", "get data from commonBuffer "+queuelistSize);
                    int beforeRemainder = queuelistSize;
                    int remainder = 0;
                    remainder = beforeRemainder % 16;
                    int endSize = beforeRemainder - remainder;

                    if(endSize == 0 && state == AudioState.RECORDING){
                        // await releases the lock while waiting and takes it back before
                        // returning, so the unlock below still matches the lock above.
                        commonBuffer.awaitSignal();
                        commonBuffer.unlock();
                        continue;
                    }else  if(endSize == 0 && state == AudioState.STOPPED){
                        // Final partial batch after recording stopped; without it a tail of 1 to
                        // 15 chunks would never be taken and the empty-queue exit never reached.
                        endSize = queuelist.size();
                    }

                    for(int i = 0; i < endSize; i++){
                        encodeList.add(queuelist.removeFirst());
                    }

                    commonBuffer.unlock();

                    while (encodeList.size()>0){
                        short[] temp = (short[])encodeList.removeFirst();
                        byte[] bytes = encoder.encode(temp);
                        // Each frame is stored as its byte length in 4 little-endian bytes
                        // followed by the encoded bytes, the layout startPlayThread reads.
                        fileOutputStream.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
                        fileOutputStream.write(bytes);
                        fileOutputStream.flush();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Reached on normal exit and on an encoding failure alike, so the stream is always
            // closed.
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays a file written by encodeToFile: reads each length header, decodes the frame and writes
     * its samples to the track, until end of stream, a header that is negative or larger than the
     * bytes still available, or state leaving PLAYING. Afterwards it closes the stream and
     * schedules abortPlaying on the handler 100 ms later.
     */
    private void startPlayThread(final InputStream stream) {
        Thread playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (audioTrack == null) {
                        return;
                    }
                    // A 100 ms poll, here until the track is initialized.
                    synchronized (this) {
                        while (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                            try {
                                Logger.log("ihsaudio", "waiting the track inited");
                                this.wait(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }

                    SpeexDecoder decoder = new SpeexDecoder(FrequencyBand.NARROW_BAND);
                    audioTrack.play();
                    byte[] headData = new byte[4];
                    while (stream.read(headData) >= 0 &&state== AudioState.PLAYING) {
                        int frameSize =  ByteBuffer.wrap(headData).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        // A negative or oversized length ends playback instead of allocating an
                        // array or reading past the data.
                        if (frameSize < 0 || frameSize > stream.available()) {
                            break;
                        }
                        byte[] bytes = new byte[frameSize];
                        int dataSize = stream.read(bytes,0,frameSize);
                        assert dataSize>=0;
                        short[] decodeData = decoder.decode(bytes);
                        // Held so releaseAudioTrack cannot release and null the track between the
                        // null check and the write.
                        trackLock.lock();
                        if(audioTrack != null) {
                            audioTrack.write(decodeData, 0, decodeData.length);
                        }
                        trackLock.unlock();
                        advancePlayback(decodeData.length);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // abortPlaying notifies only if stopPlaying has not already cleared the
                    // listener, so a playback gets at most one ending callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            abortPlaying();
                        }
                    },100);
                }
            }
        });
        playThread.start();
    }

    /**
     * Adds the decoded samples and posts the position in seconds with the message id after every
     * frame, e.g. 4000 samples in total at 8000 Hz post 0.5.
     */
    final void advancePlayback(long samples) {
        totalSamples += samples;
        final float time = totalSamples / sampleRate;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPositionProgress(messageId, time);
                }
            }
        });
    }

    /**
     * Synchronized with discard on this controller so the file is removed whichever comes first:
     * if discard already ran, the file goes now; otherwise discard deletes it later after seeing
     * FINISHED.
     */
    final void onWorkFinished() {
        synchronized (this) {
            Logger.log("ihsaudio", "processFinishedWork entrance..");
            workState = WorkState.FINISHED;
            if (!keepFile) {
                deleteAudioFile();
            } else {
                if (listener!=null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // discard may run between posting and running, in which case the
                            // deleted path is not reported.
                            if (keepFile && listener != null) {
                                listener.onTextReceived(filePath);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears filePath afterwards, so a repeated call does nothing and getFilePath returns null.
     */
    private void deleteAudioFile(){
        if(filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if(file != null){
                file.delete();
                Logger.log("ihsaudio", "delete audio file");
            }
            filePath = null;
        }
    }

    private void createAudioTrack(){
        if(state == AudioState.PLAYING) {
            // Uses at least 1024 bytes even when the platform minimum is smaller.
            int min = Math.max(1024, AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, audioFormat));
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, audioFormat, min, AudioTrack.MODE_STREAM);
        }
    }

    private void releaseAudioTrack(){
        // Only an initialized track is stopped and released; otherwise the field is left as it is.
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            try {
                trackLock.lock();
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
                trackLock.unlock();
                Logger.log("ihsaudio1","unlock audio track");
            }catch (Exception e){

            }
        }
    }

    /**
     * Sets STOPPED first so the recording loop and the encoder see it, then signals under the
     * buffer lock to wake an encoder waiting for a full batch so it can drain the tail.
     */
    public void stopRecording(){
        if (state == AudioState.RECORDING) {
            synchronized (state) {
                state = AudioState.STOPPED;
            }
            Logger.log("audiotime",""+state);
            Logger.log("ihsaudio", "status back to init");
            commonBuffer.lock();
            commonBuffer.signalWaiter();
            commonBuffer.unlock();
            if(recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Does nothing unless stopped and the file exists. Calls the listener's onFinished with the
     * message id before playback begins.
     */
    public void startPlaying(String path, final long mid, ChatTransferListener audiolistener){
        if(state == AudioState.STOPPED) {
            File file = new File(path);
            if(file.exists()){
                try {
                    filePath = path;
                    this.listener = audiolistener;
                    this.messageId = mid;
                    if (listener!=null) {
                        listener.onFinished(mid);
                    }
                    // Must precede createAudioTrack, which builds a track only in the PLAYING
                    // state.
                    state = AudioState.PLAYING;
                    workState = WorkState.RUNNING;
                    createAudioTrack();
                    startPlayThread(new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing unless stopped. The smaller of the recorder's minimum buffer size and the
     * encoder's frame size is passed to the recording thread as the number of samples read per
     * chunk.
     */
    public void startRecording(String path, final ChatTransferListener audiolistener) {
        if (state == AudioState.STOPPED) {
            filePath = path;
            listener = audiolistener;
            workState = WorkState.RUNNING;
            // Set before the threads start, because both loops test it from their first pass.
            state = AudioState.RECORDING;

            int bufferSize = AudioRecord.getMinBufferSize(8000,
                    AudioFormat.CHANNEL_IN_MONO,audioFormat);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_IN_MONO, audioFormat, bufferSize);

            SpeexEncoder encoder = new SpeexEncoder(FrequencyBand.NARROW_BAND,8);

            int encodedBufferSize = encoder.getFrameSize();
            int minBytes = Math.min(bufferSize, encodedBufferSize);

            startRecordThread(minBytes, audiolistener);
            startEncodeThread(encoder);

            Logger.log("ihsaudio","min buffer size="+minBytes);
        }
    }

    /**
     * During playback workState never becomes FINISHED, so a played file is not deleted here.
     */
    public void discard() {
        synchronized (this) {
            Logger.log("ihsaudio", "before delete audio file");
            keepFile = false;
            if (workState == WorkState.FINISHED) {
                deleteAudioFile();
            }
        }
    }
    /**
     * Notifies onDurationSet and clears the listener even when not playing, then stops and
     * releases the track if playing.
     */
    public void stopPlaying(){
        if(listener!=null){
            listener.onDurationSet(messageId);
            listener = null;
        }
        if(state == AudioState.PLAYING){
            synchronized (state){
                state = AudioState.STOPPED;
            }
            releaseAudioTrack();
        }
    }
    /**
     * Same as stopPlaying but notifies onStarted; the play thread schedules it when playback ends
     * on its own.
     */
    public void abortPlaying(){
        if(listener!=null){
            listener.onStarted(messageId);
            listener = null;
        }
        if(state == AudioState.PLAYING){
            synchronized (state){
                state = AudioState.STOPPED;
            }
            releaseAudioTrack();
        }
    }

    public AudioState getState(){
        return state;
    }
    /**
     * Both getters divide the same counter, which holds samples decoded during playback or read
     * during recording, e.g. 12000 samples give 1.5 s.
     */
    public float getPlayedSeconds(){
        return totalSamples/ sampleRate;
    }
    public float getRecordedSeconds(){
        Logger.log("ihsaudio","mTotalPacket="+totalSamples);
        return totalSamples / sampleRate;
    }
    public String getFilePath(){
        return filePath;
    }
}
