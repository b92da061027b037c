/*
 * Callbacks a request reports through: bytes sent, response status and headers, downloaded data,
 * and final success or failure.
 */
package com.tormerio.instagram.http2;

import java.util.Map;

public interface ResponseListener {

    public void onDataDownloaded(HttpRequest request, byte[] buffer);

    public void onResponseReceived(HttpRequest request, int code, String message, Map headers);

    public void onRequestSent(HttpRequest request, int bytesSent);

    public void onConnectionFail(HttpRequest request, Exception exception);

    public void onConnectionSuccess(HttpRequest request);
}
