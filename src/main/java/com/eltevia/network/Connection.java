/*
 * Runs one HTTP request through HttpRequest, collects the body in memory and sends each transport
 * event to a list of RequestCallbacks. State moves from Init to Running on start, then to
 * Finished, Failed or Canceled. Completion and failure events are acted on only while Running, so
 * a request reports at most one end. request.start is given a Handler on the main looper. Each
 * notification loops over a copy of the list, so callbacks may add or remove themselves while
 * being notified.
 */
package com.eltevia.network;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.instagram.http2.HttpMethod;
import com.tormerio.instagram.http2.HttpRequest;
import com.tormerio.instagram.http2.ResponseListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * One HTTP exchange on the shared transport (http2.HttpRequest) that keeps the whole response
 * body and reports to its RequestCallbacks on the main thread. A status of 400 or above is an
 * error; 5xx and connection failures count as recoverable.
 */
public class Connection implements ResponseListener {

    private final String url;
    private final HttpRequest request = new HttpRequest();
    private final ArrayList<RequestCallback> callbacks = new ArrayList<RequestCallback>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private RequestState state = RequestState.Init;
    /**
     * Stays -1 until a parseable Content-Length header arrives; getProgress treats -1 and 0 as
     * unknown.
     */
    private long contentLength = -1;
    /**
     * Set from the response in onResponseReceived; onConnectionSuccess uses it to turn a completed
     * transfer into an error.
     */
    public int responseCode = -1;

    public Connection(String url, HttpMethod method, String body, RequestCallback callback) {
        this.url = url;
        request.setMethod(method == null ? HttpMethod.GET : method);
        if (body != null) {
            request.setBody(body.getBytes());
        }
        addCallback(callback);
    }

    public void start() {
        // Only the first start does anything; later calls, even after a failure or a cancel,
        // return at once.
        if (state != RequestState.Init) {
            return;
        }
        state = RequestState.Running;
        // If the transport refuses to start, each callback gets a non-recoverable error right
        // away.
        if (!request.start(url, new Handler(Looper.getMainLooper()), this)) {
            state = RequestState.Failed;
            for (RequestCallback cb : new ArrayList<RequestCallback>(callbacks)) {
                cb.onError(false, new Exception("Invalid request: " + url));
            }
        }
    }

    public void addCallback(RequestCallback callback) {
        // Null and duplicate callbacks are ignored, so each callback is notified once per event.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * The last callback leaving cancels the transfer.
     */
    public void removeCallback(RequestCallback callback) {
        callbacks.remove(callback);
        // Cancels only while Running. The state is set before cancel, so any later completion or
        // failure event finds the request not Running and is dropped.
        if (callbacks.isEmpty() && state == RequestState.Running) {
            state = RequestState.Canceled;
            request.cancel();
        }
    }

    public byte[] getBody() {
        return body.toByteArray();
    }

    /**
     * Fraction of the body received, 0 while the length is unknown.
     */
    public float getProgress() {
        if (contentLength <= 0) {
            return 0f;
        }
        // Clamped to 1 in case more bytes arrive than announced; for example, 250 of 1000 bytes
        // gives 0.25.
        return Math.min(1f, body.size() / (float) contentLength);
    }

    public RequestState getState() {
        return state;
    }

    @Override
    public void onResponseReceived(HttpRequest req, int code, String message, Map headers) {
        responseCode = code;
        String contentType = null;
        if (headers != null) {
            for (Object o : headers.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                // Header keys are compared without regard to case, and a null key is skipped.
                if (e.getKey() == null) {
                    continue;
                }
                String key = e.getKey().toString();
                if (key.equalsIgnoreCase("Content-Type")) {
                    contentType = String.valueOf(e.getValue());
                } else if (key.equalsIgnoreCase("Content-Length")) {
                    try {
                        // An unparseable length is ignored, and contentLength keeps its earlier
                        // value.
                        contentLength = Long.parseLong(String.valueOf(e.getValue()).trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        for (RequestCallback cb : new ArrayList<RequestCallback>(callbacks)) {
            cb.onResponse(code, contentType, headers);
        }
    }

    @Override
    public void onDataDownloaded(HttpRequest req, byte[] buffer) {
        // Chunks are appended in the order they arrive, so getBody holds the full body once the
        // request has finished.
        body.write(buffer, 0, buffer.length);
        for (RequestCallback cb : new ArrayList<RequestCallback>(callbacks)) {
            cb.onProgress();
        }
    }

    @Override
    public void onRequestSent(HttpRequest req, int bytesSent) {
    }

    @Override
    public void onConnectionFail(HttpRequest req, Exception exception) {
        // Events that come after a cancel or an earlier end are dropped.
        if (state != RequestState.Running) {
            return;
        }
        state = RequestState.Failed;
        for (RequestCallback cb : new ArrayList<RequestCallback>(callbacks)) {
            cb.onError(true, exception);
        }
    }

    @Override
    public void onConnectionSuccess(HttpRequest req) {
        if (state != RequestState.Running) {
            return;
        }
        // A completed transfer with status 400 or above counts as an error. It is recoverable for
        // 5xx, such as 503, but not for 4xx, such as 404.
        if (responseCode >= 400) {
            state = RequestState.Failed;
            for (RequestCallback cb : new ArrayList<RequestCallback>(callbacks)) {
                cb.onError(responseCode >= 500, new Exception("HTTP " + responseCode));
            }
            return;
        }
        state = RequestState.Finished;
        for (RequestCallback cb : new ArrayList<RequestCallback>(callbacks)) {
            cb.onFinished();
        }
    }
}
