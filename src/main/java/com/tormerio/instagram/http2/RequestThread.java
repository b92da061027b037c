/*
 * Runs a request's transport off the calling thread. It passes the caller's handler and blocking
 * false, whereas HttpRequest.execute runs inline with a null handler and blocking true.
 */
package com.tormerio.instagram.http2;

import android.os.Handler;

class RequestThread extends Thread {

    final HttpRequest request;
    private String url;
    private RequestParams params;
    private ResponseListener listener;
    private Handler handler;

    public RequestThread(HttpRequest request, String url, RequestParams params, ResponseListener listener, Handler handler) {
        this.request = request;
        this.url = url;
        this.params = params;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {

        request.transport.execute(url, params, listener, handler, false);

    }
}
