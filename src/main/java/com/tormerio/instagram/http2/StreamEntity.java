package com.tormerio.instagram.http2;

import android.os.Handler;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    public long getContentLength() {
        return this.length;
    }

    @Override
    public InputStream getContent() {
        return this.source;
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    /**
     * Copies exactly the given length from the source and reports each written chunk as sent,
     * like RequestExecutor.writeRequest does for the other transport.
     */
    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        byte[] buffer = new byte[request.fileBufferSize];
        long remaining = this.length;
        try {
            while (remaining > 0) {
                int read = source.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read == -1) {
                    break;
                }
                if (request.getRequest().isCancelled()) {
                    throw new IOException("canceled");
                }
                outstream.write(buffer, 0, read);
                remaining -= read;
                if (!onMainThread) {
                    ResponseDispatcher dispatcher = new ResponseDispatcher(request.getRequest(), EventType.RequestSended, listener);
                    dispatcher.setBytesSent(read);
                    handler.post(dispatcher);
                } else {
                    listener.onRequestSent(request.getRequest(), read);
                }
            }
            outstream.flush();
        } finally {
            source.close();
        }
    }
}
