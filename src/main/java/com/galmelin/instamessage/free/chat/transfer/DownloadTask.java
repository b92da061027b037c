/*
 * Fetches the first file of a chat message from a storage bucket to its local path, records the
 * outcome on the message, and then asks the store to delete the remote copy. The constructor
 * builds one connection under key 0 with both callbacks registered, and download() starts it. Each
 * callback reports to the listener and then clears it, so a second callback cannot notify again.
 * Status 6 marks success and 5 marks failure.
 */
package com.galmelin.instamessage.free.chat.transfer;

import android.annotation.SuppressLint;

import com.ZALLANEX.DataEngine.S3Connection;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.tormerio.util.Logger;

import java.util.Map;

public class DownloadTask extends TransferTask{

    public DownloadTask(String bucket , ChatMessage message, TransferListener listener)
    {
        super(bucket, message, listener);

        initConnection();
    }

    @SuppressLint({ "ParserError", "ParserError" })
    private void initConnection() {
        // Only entry 0 of this list is used, both to fetch the file and to delete it remotely.
        results = message.getFiles();

        // The folder is the current account's id, whereas UploadTask uses the message's user id.
        folder = AccountManager.getInstagramId();
        S3Connection currentSDKConnection = new S3Connection (handler);
        currentSDKConnection.setOnConnFinishListener(new S3Connection.OnConnFinishListener() {
            @Override
            public void onConnFinish(String content) {
                try {
                    // status 6: downloaded
                    message.setStatus(6);
                    message.save();
                    if(listener!=null) {
                        listener.onTransferSuccess(DownloadTask.this);
                        listener=null;
                    }
                    // Deletion runs only after the status is saved and the listener is told. An
                    // exception at any step is printed and skips the steps after it.
                    deleteRemote();
                    Logger.log("ihsimage","s3OpSuccessed "+content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        currentSDKConnection.setOnConnFailListener(new S3Connection.OnConnFailListener() {
            @Override
            public void onConnFail(String content) {
                Logger.log("ihsimage","s3OpFailed "+content);

                // status 5: download failed
                message.setStatus(5);
                message.save();
                if(listener!=null) {
                    listener.onTransferFailure(DownloadTask.this);
                    listener=null;
                }
            }
        });
        connections.put(0, currentSDKConnection);
    }

    final void deleteRemote() {
        Map<String, Object> result = results.get(0);
        // Server time in milliseconds becomes whole seconds, e.g. 123456789 becomes 123456.
        long currentSec = AccountManager.getServerTime()/1000L;
        // This connection has no handler or listeners, so the outcome of the delete is never
        // reported.
        S3Connection currentSDKConnection = new S3Connection (null);
        String remoteURL = String.valueOf(result.get("RemoteURL"));
        currentSDKConnection.deleteObject(bucket, currentSec, remoteURL, folder);
    }

    public void download() {
        if(connections!=null && connections.size()>0 ) {

            Map<String, Object> result = results.get(0);
            long currentSec = AccountManager.getServerTime()/1000L;
            S3Connection currentSDKConnection = connections.get(0);
            // A missing key becomes the string "null" through String.valueOf.
            String localPath = String.valueOf(result.get("LocalPath"));
            String remoteURL = String.valueOf(result.get("RemoteURL"));
            Logger.log("ihsdown", "localPath="+localPath+" remoteUrl="+remoteURL);
            currentSDKConnection.getObject(bucket, currentSec, localPath, remoteURL, folder);
        }
    }

    @Override
    public void cancelAll() {
        super.cancelAll();

    }
}
