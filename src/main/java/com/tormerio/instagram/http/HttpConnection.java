package com.tormerio.instagram.http;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.instagram.http.method.HttpMessage;
import com.tormerio.instagram.http2.HttpMethod;
import com.tormerio.instagram.http2.HttpRequest;
import com.tormerio.instagram.http2.ResponseListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One HTTP exchange for the Instagram client, carried by the http2 transport. The transport's
 * events are passed on to a ResponseCallback on the thread that called start (the main thread
 * when that one has no Looper).
 */
public class HttpConnection extends HttpMessage implements ResponseListener {

    // -1 until the response status line has been read.
    public int statusCode = -1;

    private final String url;
    private final HttpMethod method;
    private final String boundary;
    private ResponseCallback callback;
    private HttpRequest request;
    private Map responseHeaders = new HashMap();
    private long contentLength = -1;
    private long receivedLength = 0;

    public HttpConnection(String url, HttpMethod method, String boundary, ResponseCallback callback) {
        this.url = url;
        this.method = method == null ? HttpMethod.GET : method;
        this.boundary = boundary;
        this.callback = callback;
    }

    public void start() {
        request = new HttpRequest().setMethod(method);
        if (boundary != null) {
            request.header("Content-Type", "multipart/form-data; boundary=" + boundary);
        }
        for (Iterator i = headers.iterator(); i.hasNext(); ) {
            String[] header = (String[]) i.next();
            request.header(header[0], header[1]);
        }
        if (body != null) {
            try {
                request.setBody(body.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                request.setBody(body.getBytes());
            }
        }
        Looper looper = Looper.myLooper();
        request.start(url, new Handler(looper != null ? looper : Looper.getMainLooper()), this);
    }

    /**
     * Stops the exchange for this callback: the transport is cancelled and no further event
     * reaches the callback.
     */
    public void release(ResponseCallback cb) {
        if (cb == callback) {
            callback = null;
            if (request != null) {
                request.cancel();
            }
        }
    }

    /**
     * Share of the body received so far, from 0 to 1; 0 while the length is unknown.
     */
    public float getProgress() {
        if (contentLength <= 0) {
            return 0f;
        }
        return Math.min(1f, (float) receivedLength / (float) contentLength);
    }

    /**
     * The response headers, one joined value per name; empty before they arrive.
     */
    public Map getHeaders() {
        return responseHeaders;
    }

    @Override
    public void onResponseReceived(HttpRequest request, int code, String message, Map headers) {
        statusCode = code;
        responseHeaders = headers == null ? new HashMap() : headers;
        Object length = responseHeaders.get("Content-Length");
        if (length != null) {
            try {
                contentLength = Long.parseLong(length.toString().trim());
            } catch (NumberFormatException e) {
                contentLength = -1;
            }
        }
        if (callback != null) {
            callback.onHeaders(code, message, responseHeaders);
        }
    }

    @Override
    public void onDataDownloaded(HttpRequest request, byte[] buffer) {
        receivedLength += buffer.length;
        if (callback != null) {
            callback.onData(buffer);
        }
    }

    @Override
    public void onRequestSent(HttpRequest request, int bytesSent) {
    }

    @Override
    public void onConnectionFail(HttpRequest request, Exception exception) {
        if (callback != null) {
            callback.onError(false, exception);
        }
    }

    @Override
    public void onConnectionSuccess(HttpRequest request) {
        if (callback != null) {
            callback.onComplete();
        }
    }
}
