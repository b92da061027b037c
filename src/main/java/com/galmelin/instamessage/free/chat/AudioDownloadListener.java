/*
 * Follows the download and playback of one audio chat message and mirrors its progress into the
 * chat page, rebinding the message's cell after each change so the bubble redraws. The constructor
 * marks an unread message read, saves it, ends the analytics event and reads the expected file
 * size. onStarted clears progress and auto-plays only when the message was unread and came from
 * someone else. onPositionProgress scales progress against that file size, and onFinished hands
 * the final position back to the page.
 */
package com.galmelin.instamessage.free.chat;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.chat.bubble2.MessageCell;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

import java.util.ArrayList;
import java.util.Map;

public class AudioDownloadListener implements ChatTransferListener {

    final ChatPage chatPanel ;
    private boolean playWhenDone = false;
    private final ChatMessage audioMessage;

    private float fileSize;

    public AudioDownloadListener(ChatPage chatPage, ChatMessage m) {
        chatPanel = chatPage;
        // Computed before setRead below, because that call makes isRead true and auto-play would
        // then never happen.
        playWhenDone = !m.isRead() && !m.isSendByMe();
        audioMessage = m;
        if (!m.isRead()) {
            m.setRead(true);
            m.save();
            FlurryReporter.endEvent("AudioMessage_Read");
        }

        loadFileSize();

        MessageCell cell =  chatPage.adapter.findItemByMessageId(m.getMessageId());
        if(cell != null){
            cell.bindMessage(m, cell.position);
        }
    }

    /**
     * Only the first file entry is read; with no files fileSize stays 0, which onPositionProgress
     * treats as no measurable progress.
     */
    private void loadFileSize(){
        ArrayList<Map<String, String>> files = audioMessage.getFiles();
        if(files != null && files.size() > 0){
            Map<String, String> info = files.get(0);
            String size = String.valueOf(info.get("FileSize"));
            fileSize = Float.valueOf(size);
        }
    }

    private void resetProgress(long duration){
        // Sets the start time to -1 and the ratio to 0 before rebinding, so the cell redraws from
        // an empty state.
        chatPanel.setFromTime(-1);
        chatPanel.setKeyboardHeightRatio(0);
        MessageCell cell =  chatPanel.adapter.findItemByMessageId(audioMessage.getMessageId());
        if(cell != null){
            cell.bindMessage(audioMessage, cell.position);
        }
    }

    @Override
    public void onProgressChanged(float progress) {

    }

    @Override
    public void onDurationSet(long duration){
        resetProgress(duration);
    }

    @Override
    public void onPositionProgress(long duration, float progress){
        float keyboardHeightRatio = 0;
        // The zero check keeps the ratio at 0 instead of dividing by zero when the size is
        // unknown.
        if(fileSize != 0){
            // Maps progress onto 0..360 of the file size; for example progress 512 against
            // fileSize 2048 gives 360 * 512 / 2048 = 90.
            keyboardHeightRatio = 360 * progress / fileSize;
        }

        chatPanel.setKeyboardHeightRatio(keyboardHeightRatio);

        MessageCell cell =  chatPanel.adapter.findItemByMessageId(audioMessage.getMessageId());
        if(cell != null){
            cell.bindMessage(audioMessage, cell.position);
        }
    }

    @Override
    public void onTextReceived(String text) {

    }

    @Override
    public void onStarted(long duration) {

        resetProgress(duration);
        if(playWhenDone){
            chatPanel.autoPlayAudio(audioMessage);
        }
    }

    @Override
    public void onFinished(long position) {
        chatPanel.setFromTime(position);
    }
}
