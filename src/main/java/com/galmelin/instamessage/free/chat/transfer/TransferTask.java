/*
 * Base for upload and download tasks. It holds the bucket, message, listener, and a SparseArray of
 * connections that subclasses fill, keyed by file index. The Handler created in the constructor
 * binds to the constructing thread's Looper, so a task must be built on a thread that has one.
 * Subclasses hand this handler to their connections. cancelAll cancels every stored connection.
 */
package com.galmelin.instamessage.free.chat.transfer;

import android.os.Handler;
import android.util.SparseArray;

import com.ZALLANEX.DataEngine.S3Connection;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;

import java.util.ArrayList;
import java.util.Map;

public class TransferTask {
    protected String bucket;
    protected String folder;
    protected SparseArray<S3Connection> connections=null;
    protected ChatMessage message;
    protected Handler handler;
    protected ArrayList<Map<String, Object>> results;
    protected TransferListener listener;
    /**
     * Only UploadTask uses this, as the count of files whose upload has not yet finished or
     * failed.
     */
    protected int pendingCount;
    public TransferTask(String bucket , ChatMessage message, TransferListener listener)
    {
        this.bucket =bucket;
        this.message=message;
        this.listener=listener;

        connections = new SparseArray<S3Connection>();
        handler = new Handler();
    }

    public void cancelAll() {
        if (connections!=null && connections.size()>0) {
            int size = connections.size();
            // valueAt walks the entries in order, whatever keys the subclass used.
            for(int i=0;i<size;++i) {
                S3Connection connection = connections.valueAt(i);
                connection.cancel();
            }
        }
    }
}
