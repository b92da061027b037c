package com.tormerio.instagram.http2;

import android.os.Handler;

import java.util.Map;

public abstract class AbstractConnection {
    protected boolean canceled = false;

    protected boolean finished = false;

    protected abstract void abort();

    public abstract Map getHeaders();

    protected abstract void execute(String url, RequestParams params, ResponseListener listener, Handler handler, boolean isMainThread);
}
