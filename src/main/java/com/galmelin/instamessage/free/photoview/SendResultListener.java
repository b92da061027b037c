/*
 * Receives the SendResult that PrivateNoteSender reports when a request finishes.
 */
package com.galmelin.instamessage.free.photoview;

public interface SendResultListener {
    public void onSendResult(SendResult result);
}
