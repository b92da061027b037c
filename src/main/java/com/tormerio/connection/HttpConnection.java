package com.tormerio.connection;

import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection on its own thread. Events go to the listener through
 * the handler given to start (directly when there is none). Response headers are passed as one
 * String per name. A connection starts once.
 */
public class HttpConnection {
    private RequestMethod method = RequestMethod.GET;
    private byte[] body;
    private int timeout = 30000;
    private int connectTimeout = 10000;
    private boolean started = false;
    private volatile boolean cancelled = false;
    private volatile HttpURLConnection urlConnection;

    public void setRequestMethod(RequestMethod method) {
        this.method = method;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Read timeout in milliseconds.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Returns false for an empty url, a missing listener or a second start.
     */
    public boolean start(final String url, final Handler handler, final ConnectionListener listener) {
        if (started || TextUtils.isEmpty(url) || listener == null) {
            return false;
        }
        started = true;
        new Thread("HttpConnection") {
            @Override
            public void run() {
                execute(url, handler, listener);
            }
        }.start();
        return true;
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection c = urlConnection;
        if (c != null) {
            c.disconnect();
        }
    }

    private void execute(String url, Handler handler, final ConnectionListener listener) {
        InputStream in = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            urlConnection = c;
            c.setRequestMethod(method.name());
            c.setConnectTimeout(connectTimeout);
            c.setReadTimeout(timeout);
            c.setUseCaches(false);
            if (method == RequestMethod.POST && body != null) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body.length);
                OutputStream out = c.getOutputStream();
                out.write(body);
                out.close();
                final int sent = body.length;
                post(handler, new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(HttpConnection.this, sent);
                    }
                });
            }
            final int code = c.getResponseCode();
            final String message = c.getResponseMessage();
            final Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                    headers.put(e.getKey(), TextUtils.join(",", e.getValue()));
                }
            }
            post(handler, new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(HttpConnection.this, code, message, headers);
                }
            });
            in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    final byte[] chunk = new byte[n];
                    System.arraycopy(buffer, 0, chunk, 0, n);
                    post(handler, new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataReceived(HttpConnection.this, chunk);
                        }
                    });
                }
            }
            post(handler, new Runnable() {
                @Override
                public void run() {
                    listener.onFinished(HttpConnection.this);
                }
            });
        } catch (final Exception e) {
            post(handler, new Runnable() {
                @Override
                public void run() {
                    listener.onFailed(HttpConnection.this, e);
                }
            });
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            HttpURLConnection c = urlConnection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private void post(Handler handler, final Runnable event) {
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    event.run();
                }
            }
        };
        if (handler != null) {
            handler.post(guarded);
        } else {
            guarded.run();
        }
    }
}
