/*
 * Downloads the second file entry of a chat message through an S3Connection and passes the
 * connection's events on to a DownloadCallback. The constructor registers four listeners on the
 * connection. startDownload then issues one getObject request that maps that entry's RemoteURL to
 * its LocalPath, with the id from getInstagramId as bucket. Events come as a response carrying
 * Content-Length (onProgress), byte chunks (onData), then finish or fail. On finish, a separate
 * connection deletes the remote object. cancelDownload drops the connection, after which
 * startDownload does nothing.
 */
package com.galmelin.instamessage.free.chat.originalimage;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.ZALLANEX.DataEngine.S3Connection;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.tormerio.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ParserError")
public class ImageDownloader {
    private S3Connection connection;
    private String bucket;
    private String messageType;
    /**
     * Created in the constructor, so it binds to the Looper of the thread that builds this object;
     * it is handed to the S3Connection.
     */
    private Handler handler;
    /**
     * File maps from the message; index 1 is the entry both downloaded and deleted here.
     */
    private ArrayList fileInfo;
    protected ChatMessage message;
    DownloadCallback listener;
    
    
    public ImageDownloader(String type,ChatMessage message,DownloadCallback listener){
        messageType=type;
        this.message=message;
        this.listener=listener;
        handler=new Handler();
        this.setupConnection();
    }
    
    @SuppressLint({"ParserError", "ParserError"})
    private void setupConnection(){
        fileInfo=message.getFiles();
        bucket=AccountManager.getInstagramId();
        connection=new S3Connection(handler);
        connection.setOnResponseReceiveListener(new S3Connection.OnResponseReceiveListener(){

            @Override
            public void onResponseReceive(HashMap responseHeader, int status) {
                String len=null;
                if(responseHeader.containsKey("Content-Length"))
                    len=(String)responseHeader.get("Content-Length");
                else if(responseHeader.containsKey("content-length"))
                    len=(String)responseHeader.get("content-length");
                Logger.log("ihsimage", "s3ResponseReceived=" + status + " content-length=" + len);
                int size=0;
                if(len!=null){
                    size=Integer.parseInt(len);
                }
                if(listener!=null)
                    listener.onProgress(size);
            }
           
        });
        connection.setOnConnFinishListener(new S3Connection.OnConnFinishListener(){

            @Override
            public void onConnFinish(String operation) {
                try
                {
                    // Success is reported before the remote copy is deleted; if the listener
                    // throws, the catch also skips the delete.
                    if(listener!=null)
                        listener.onSuccess(ImageDownloader.this.message);
                    deleteRemoteCopy();
                    Logger.log("ihsimage", "s3OpSuccessed " + operation);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            
        });
        connection.setOnConnFailListener(new S3Connection.OnConnFailListener(){

            @Override
            public void onConnFail(String operation) {
                Logger.log("ihsimage", "s3OpFailed " + operation);
                if(listener!=null)
                    listener.onFailed();
            }
            
        });
        connection.setOnDataReceiveListener(new S3Connection.OnDataReceiveListener(){

            @Override
            public void onDataReceive(byte[] data) {
                if(listener!=null){
                    listener.onData(data);
                }
            }
            
        });

    }
    
    final void deleteRemoteCopy()
    {
        // Deletes the same entry (index 1) that startDownload fetched, with the server time
        // converted from milliseconds to seconds, e.g. 1234567 ms becomes 1234.
        Map fileItem = (Map)fileInfo.get(1);               
        long curTime = AccountManager.getServerTime() / 1000L;
  
        // A separate connection with no handler and no listeners, so the outcome of the delete
        // never reaches the callback.
        S3Connection conn = new S3Connection(null);
        String remoteName=String.valueOf(fileItem.get("RemoteURL"));
        Logger.log("ihsdelete", "remoteUrl=" + remoteName);
        conn.deleteObject(messageType, curTime, remoteName, bucket);
    }
    
    public void startDownload(){
        // Only messages with exactly two file entries are fetched; otherwise the method returns
        // and no callback ever fires.
        if(fileInfo ==null || fileInfo.size()!=2)
            return;
        Map fileItem = (Map)fileInfo.get(1);               
        long curTime = AccountManager.getServerTime() / 1000L;
        String localFile = String.valueOf(fileItem.get("LocalPath"));
        String remoteName=String.valueOf(fileItem.get("RemoteURL"));
        // connection is null after cancelDownload, so a cancelled downloader cannot be restarted
        // and a new instance is needed.
        if(connection!=null)
        {
            Logger.log("s3fileoperation", "startDownload entrance...");
            connection.getObject(messageType, curTime, localFile, remoteName, bucket);           
        }
    }
    
    public void cancelDownload(){
        if(connection!=null)
        {
            Logger.log("s3fileoperation", "cleanConnection entrance...");
            connection.cancel();            
            // Nulling after cancel makes a second cancelDownload a no-op and blocks a later
            // startDownload.
            connection = null;
        }
    }
}
