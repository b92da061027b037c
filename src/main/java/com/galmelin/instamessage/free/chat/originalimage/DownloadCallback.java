/*
 * Callback contract for one image download: a size report, raw byte chunks, then either success or
 * failure.
 */
package com.galmelin.instamessage.free.chat.originalimage;

import com.galmelin.instamessage.free.chat.receive.ChatMessage;

public interface DownloadCallback {
    public void onSuccess(ChatMessage message);
    
    public void onFailed();
    
    public void onData(byte[] data);
    
    public void onProgress(int total);
}
