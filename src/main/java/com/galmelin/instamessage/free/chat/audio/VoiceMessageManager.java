/*
 * Keeps one process-wide manager holding at most one audio controller at a time. Starting a
 * recording or playback first stops whatever the current controller is doing, then replaces it
 * with a new controller, so counters begin at zero for each session. The stop, discard and query
 * calls act on the latest controller and return 0 or null when none exists yet.
 */
package com.galmelin.instamessage.free.chat.audio;

import com.galmelin.instamessage.free.chat.ChatTransferListener;

//Controller of audio recording and playing..
public class VoiceMessageManager {
    private static VoiceMessageManager instance = null;
    private SpeexAudioController controller = null;

    /**
     * Lazy creation, checked once without and once inside the class lock.
     */
    public static VoiceMessageManager getInstance(){
        if(instance == null){
            synchronized (VoiceMessageManager.class){
                if(instance == null){
                    instance = new VoiceMessageManager();
                }
            }
        }
        return instance;
    }

    /**
     * Calls the stop method that matches the current state; a stopped controller is left alone.
     */
    private void stopActive(){
        if (controller!=null) {
            AudioState state = controller.getState();
            if (state == AudioState.RECORDING) {
                stopRecording();
            } else if (state == AudioState.PLAYING) {
                stopPlaying();
            }
        }
    }
    /**
     * Each playback gets a fresh controller; the current one is stopped before being replaced.
     */
    public void startPlaying(String filePath, long mid, ChatTransferListener audiolistener) {
        stopActive();
        controller = new SpeexAudioController();
        controller.startPlaying(filePath, mid, audiolistener);
    }

    public void startRecording(String filePath, ChatTransferListener audiolistener){
        stopActive();
        controller = new SpeexAudioController();
        controller.startRecording(filePath,audiolistener);
    }

    public void stopRecording(){
        if(controller != null) {
            controller.stopRecording();
        }
    }

    public void stopPlaying(){
        if(controller != null) {
            controller.stopPlaying();
        }
    }

    /**
     * Stopping first means a recording's file is deleted once its encoder has finished, not while
     * it is still writing.
     */
    public void discard(){
        stopActive();
        if(controller != null) {
            controller.discard();
        }
    }

    public float getPlayedSeconds() {
        return controller != null ? controller.getPlayedSeconds() : 0;
    }

    public float getRecordedSeconds() {
        return controller != null ? controller.getRecordedSeconds() : 0;
    }

    public String getFilePath() {
        return controller != null ? controller.getFilePath() : null;
    }

    public AudioState getState() {
        return controller != null ? controller.getState() : null;
    }
}
