/*
 * Runs one HTTP exchange and turns the response body into a JSON result for a ResultListener. The
 * connection reports headers, data chunks, and then completion or an error through the
 * ResponseCallback methods. Chunks collect in an in-memory buffer, are gunzipped when the
 * Content-Encoding header mentioned gzip, and are then parsed and checked. A RequestState field
 * moves from Init to Running on start() and ends as Finished, Failed or Canceled. Finishing,
 * failing, timing out and cancelling each cancel the timeout timer, detach from the RequestHandle
 * and release the connection.
 */
package com.tormerio.instagram.http;

import android.text.TextUtils;

import com.tormerio.instagram.http.method.HttpMessage;
import com.tormerio.instagram.http2.HttpMethod;
import com.tormerio.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest implements ResponseCallback {

    /**
     * Created only for a non-empty URL and set to null once released; addHeader, onData and
     * getHeaders use it directly.
     */
    protected HttpConnection connection;
    HeaderListener headerListener;
    protected ResultListener listener;
    protected ProgressListener progressListener;
    /**
     * Holds every received chunk for the life of the object; nothing here resets it, so one
     * instance serves one response.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
    protected RequestState state = RequestState.Init;
    private TaskTimer timeoutTimer;
    protected String url;
    /**
     * Milliseconds; zero or less means start() schedules no timer.
     */
    private int timeout = 0;
    private boolean gzipEncoded = false;

    // Notified and released once the request completes, fails or is canceled.
    public RequestHandle requestHandle;

    /**
     * Passes a null URL, so initialize leaves both url and connection null.
     */
    protected HttpRequest() {
        this(null, null, null, null);
    }

    public HttpRequest(String urlString, HttpMethod method, String boundary, ResultListener resultListener) {
        initialize(urlString, method, boundary, resultListener);
    }

    private void initialize(String urlString, HttpMethod method, String boundary, ResultListener resultListener) {
        if (!TextUtils.isEmpty(urlString)) {
            url = urlString;
            connection = new HttpConnection(urlString, method, boundary, this);
        }
        listener = resultListener;
        state = RequestState.Init;
    }

    /**
     * 将gzip数据解压
     */
    private byte[] decompress(byte[] data) {
        // Without the gzip flag the bytes come back unchanged; if reading the gzip stream throws,
        // the stack trace is printed and the original compressed bytes are returned.
        boolean isGzipEncoding = gzipEncoded;
        if (isGzipEncoding) {
            GZIPInputStream gzipInputStream = null;
            try {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                gzipInputStream = new GZIPInputStream(inputStream);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int bytesRead;
                // Copies the inflated data in 2048-byte pieces until read returns -1 at the end of
                // the stream.
                while ((bytesRead = gzipInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                //关闭流
                inputStream.close();
                return outputStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (gzipInputStream != null) {
                    try {
                        gzipInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return data;
    }

    final void onTimeout() {
        // Runs on the timer's handler thread; a request that has already finished, failed or been
        // cancelled ignores a late timeout.
        if (state == RequestState.Running) {
            // Connection is still running, close it and report the failure.
            releaseConnection();
            onError(false, new Exception("Connection Timeout"));
        }
    }

    /**
     * The null checks here, in releaseRequestHandle and in cancelTimeout make a second call to any
     * of them do nothing.
     */
    private void releaseConnection() {
        if (connection != null) {
            connection.release(this);
            connection = null;
        }
    }

    private void releaseRequestHandle() {
        if (requestHandle != null) {
            requestHandle.remove(this);
            requestHandle = null;
        }
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * 往请求添加HTTP头
     *
     * @return 返回相应的HttpMessage对象
     */
    public HttpMessage addHeader(String key, String value) {
        return connection.addHeader(key, value);
    }

    /**
     * 返回HttpRequest对应的URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置连接超时的时长
     * @param millisecond 毫秒
     */
    public void setTimeout(int millisecond) {
        // Only start() reads this value, so it must be set before start() to have any effect.
        timeout = millisecond;
    }

    @Override
    public void onHeaders(int statusCode, String reasonPhrase, Map headers) {
        String encodeType = (String) headers.get("Content-Encoding");
        // The flag changes only when the header is present, and any value containing gzip, such as
        // x-gzip, sets it.
        if (headers.containsKey("Content-Encoding")) {
            gzipEncoded = encodeType.contains("gzip");
        }
        if (headerListener != null) {
            headerListener.onHeaderRead();
        }
    }

    protected void notifyFailure(int statusCode, boolean retry, String errorMsg) {
        state = RequestState.Failed;
        if (listener != null) {
            listener.onFailure(statusCode, retry, errorMsg);
        }
    }

    public void setHeaderListener(HeaderListener listener) {
        headerListener = listener;
    }

    protected final void notifySuccess(Object object) {
        if (listener != null) {
            listener.onSuccess(object);
        }
    }

    /**
     * Ignored when there is no connection.
     */
    public void setRequestBody(String body) {
        if (connection != null) {
            connection.setBody(body);
        }
    }

    @Override
    public void onError(boolean cancel, Exception error) {
        // The failure is reported before releaseConnection so that getStatusCode still reads the
        // connection's code; the buffered body, possibly empty, becomes the error text.
        cancelTimeout();
        releaseRequestHandle();
        notifyFailure(getStatusCode(), cancel, new String(getResponseBytes()));
        releaseConnection();
        closeBuffer();
    }

    /**
     * 连接收到数据的时候，写到缓冲区流中，数据存到内存中。
     */
    protected void appendResponse(byte[] data) {
        try {
            responseBuffer.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the body is valid JSON and either has no meta object or has a meta
     * code in the 200s. Code 200 gives 200/100 = 2 and succeeds, 404 gives 4 and fails, and a meta
     * without a code reads as 0 and fails. Invalid JSON is reported with code -1.
     */
    public boolean parseResponse(byte[] data) {
        byte[] byteArray = decompress(data);
        // Decoded with the platform default charset.
        String jsonString = new String(byteArray);
        Logger.debug(getUrl() + "\n" + jsonString);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            notifyFailure(-1, true, e.getMessage());
            return false;
        }
        JSONObject metaJsonObject = jsonObject.optJSONObject("meta");
        if (metaJsonObject != null) {
            int errorCode = metaJsonObject.optInt("code");
            if (errorCode / 100 != 2) {
                notifyFailure(errorCode, true, metaJsonObject.toString());
                return false;
            }
        }
        notifySuccess(jsonObject);
        return true;
    }

    /**
     * 从返回的response流中读取成字节数组
     */
    public byte[] getResponseBytes() {
        return responseBuffer.toByteArray();
    }

    protected int getStatusCode() {
        if (connection != null) {
            return connection.statusCode;
        }
        // -1 means there is no connection, either because none was created or because it was
        // already released.
        return -1;
    }

    @Override
    public void onData(byte[] data) {
        appendResponse(data);
        // Progress is read on every chunk, even when no ProgressListener is set.
        float precent = connection.getProgress();
        if (progressListener != null) {
            progressListener.onProgress(precent);
        }
    }

    /**
     * 返回Http的返回头
     */
    public Map getHeaders() {
        return connection.getHeaders();
    }

    protected void closeBuffer() {
        // Closing a ByteArrayOutputStream has no effect, so getResponseBytes still works
        // afterwards.
        try {
            responseBuffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
        // Finished is set before parsing, so it holds while onSuccess runs; a failed parse ends as
        // Failed.
        state = RequestState.Finished;
        cancelTimeout();
        releaseRequestHandle();
        if (parseResponse(getResponseBytes())) {
            state = RequestState.Finished;
        } else {
            state = RequestState.Failed;
        }
        releaseConnection();
        closeBuffer();
    }

    /**
     * 启动请求
     */
    public void start() {
        // Only an Init request starts, so a second start() or a start after cancel does nothing.
        if (state == RequestState.Init) {
            connection.start();
            state = RequestState.Running;

            // Observe time out.
            if (timeout > 0) {
                // scheduleDelayed creates a Handler on the calling thread, so start() must run on
                // a thread with a Looper; onTimeout is then posted back to that thread.
                timeoutTimer = TaskTimer.scheduleDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                }, timeout);
            }
        }
    }

    /**
     * 取消请求
     */
    public void cancel() {
        // Listeners are cleared and onError is not called, so the caller gets no callback; cancel
        // runs in any state and leaves the buffer open.
        state = RequestState.Canceled;
        listener = null;
        progressListener = null;
        cancelTimeout();
        releaseConnection();
        releaseRequestHandle();
    }
}
