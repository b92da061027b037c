/*
 * Receives a transfer task's outcome; shown tasks pass themselves as the argument.
 */
package com.galmelin.instamessage.free.chat.transfer;

public interface TransferListener {

    void onTransferSuccess(TransferTask task);
    void onTransferFailure(TransferTask task);
}
