/*
 * Wraps one Connection and moves through RequestState as the connection reports back, forwarding
 * the outcome to a ResponseListener. start begins the connection and can arm a one-shot timeout
 * timer. The connection then calls onFinished, onError or onProgress. onFinished routes the body
 * through onData, which subclasses override, and into deliver. Completion, failure and cancel each
 * stop the timer, detach from the owning queue and detach from the connection, so a finished
 * request holds none of them.
 */
package com.eltevia.network;

import android.text.TextUtils;

import com.tormerio.instagram.http2.HttpMethod;
import com.eltevia.util.RepeatTimer;

import java.util.Map;

public class NetworkRequest implements RequestCallback {

    /**
     * Timeout in milliseconds; zero or less means no timer is armed.
     */
    private int delayMillis = 0;

    protected String               tag;
    protected String               url;
    protected ProgressListener     progressListener;
    protected ResponseListener     callback;
    /**
     * Queue holding this request, told to drop it once the request ends.
     */
    public NetworkRequestQueue          requestListener;
    protected Connection           connection;
    protected RequestState         state     = RequestState.Init;
    private RepeatTimer            timer;

    /**
     * With an empty URL, neither url nor connection is set.
     */
    public NetworkRequest(String httpUrl, HttpMethod method, String body, ResponseListener listener) {
        if (!TextUtils.isEmpty(httpUrl)) {
            this.url = httpUrl;
            this.connection = new Connection(httpUrl, method, body, this);
        }
        this.callback = listener;
        state = RequestState.Init;
    }

    public NetworkRequest(String httpUrl, ResponseListener listener) {
        this(httpUrl, HttpMethod.GET, null, listener);
    }

    /**
     * Acts only while Running, so a timer that fires after finish, failure or cancel changes
     * nothing.
     */
    private void checkTimeout() {
        if (state == RequestState.Running) {
            releaseConnection();
            onError(false, new Exception("Connection Timeout"));
        }
    }

    private void releaseConnection() {
        if (connection != null) {
            connection.removeCallback(this);
            connection = null;
        }
    }

    private void releaseListener() {
        if (requestListener != null) {
            requestListener.removeRequest(this);
            requestListener = null;
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    /**
     * The callback is cleared first, so a cancelled request never reports success or failure.
     */
    public void cancel() {
        state = RequestState.Canceled;
        callback = null;
        progressListener = null;
        cancelTimer();
        releaseConnection();
        releaseListener();
    }

    /**
     * A plain request never matches another; subclasses define what counts as a duplicate.
     */
    public boolean isSameRequest(NetworkRequest other) {
        return false;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setDelay(int i) {
        delayMillis = i;
    }

    /**
     * Only a request in Init starts; later calls do nothing.
     */
    public void start() {
        if (state == RequestState.Init) {
            connection.start();
            state = RequestState.Running;
            if (delayMillis > 0) {
                timer = RepeatTimer.scheduleOnceAfter(new Runnable() {
                    @Override
                    public void run() {
                        checkTimeout();
                    }
                }, delayMillis);
            }
        }
    }

    public RequestState getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns -1 once the connection has been released.
     */
    protected int getErrorCode() {
        return connection != null ? connection.responseCode : -1;
    }

    protected void fail(int returnCode, boolean recoverable, String message) {
        state = RequestState.Failed;
        if (callback != null) {
            callback.onFail(returnCode, recoverable, message);
        }
    }

    @Override
    public void onError(boolean recoverable, Exception exception) {
        cancelTimer();
        releaseListener();
        // fail runs before releaseConnection so getErrorCode can still read the response code.
        fail(getErrorCode(), recoverable, exception.getMessage());
        releaseConnection();
    }

    @Override
    public void onResponse(int code, String contentType, Map headers) {
    }


    @Override
    public void onFinished() {
        // Set before onData runs, then replaced by its outcome; a failing onData may already have
        // set Failed through fail.
        state = RequestState.Finished;
        cancelTimer();
        releaseListener();
        if (onData(getResponseBytes())) {
            state = RequestState.Finished;
        } else {
            state = RequestState.Failed;
        }
        // Released last because onData reads the body from the connection.
        releaseConnection();
    }

    public boolean onData(byte[] respContent) {
        deliver(respContent);
        return true;
    }

    public byte[] getResponseBytes() {
        return connection.getBody();
    }

    @Override
    public void onProgress() {
        float progress = connection.getProgress();
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }

    }

    /**
     * Does nothing when no callback is set, for example after cancel.
     */
    protected final void deliver(Object data) {
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    /**
     * Joins an existing connection and takes over its current state instead of starting a new one.
     */
    protected void attach(Connection connection) {
        this.connection = connection;
        this.connection.addCallback(this);
        this.state = this.connection.getState();
    }

    public void setCallback(ResponseListener listener) {
        this.callback = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

}
