package com.tormerio.instagram.http2;

import android.os.Handler;

import ch.boye.httpclientandroidlib.entity.AbstractHttpEntity;

import java.io.InputStream;

public class StreamEntity extends AbstractHttpEntity {

    private final InputStream source;
    private final long length;
    private boolean chunked = false;
    private boolean onMainThread;
    private ResponseListener listener;
    private Handler handler;
    private RequestParams request;

    public StreamEntity(final InputStream inStream, final long length,
            ResponseListener listener, boolean isMainThread, Handler handler,
            RequestParams params) {
        super();
        if (inStream == null) {
            throw new IllegalArgumentException(
                    "Source input stream may not be null");
        }
        this.source = inStream;
        this.length = length;
        this.listener = listener;
        this.onMainThread = isMainThread;
        this.handler = handler;
        this.request = params;
    }

}
