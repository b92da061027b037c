/*
 * Listener for a chat transfer: received text, progress values, duration, position with progress,
 * and start and finish times.
 */
package com.galmelin.instamessage.free.chat;

public interface ChatTransferListener {

    void onTextReceived(String text);

    void onProgressChanged(float progress);

    void onDurationSet(long duration);

    void onPositionProgress(long position, float progress);

    void onStarted(long time);

    void onFinished(long time);

}
