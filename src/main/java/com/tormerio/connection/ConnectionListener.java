package com.tormerio.connection;

import java.util.Map;

/**
 * Events of one HttpConnection, in order: onProgress once the body is sent, onResponse, then
 * onDataReceived per chunk and onFinished; or onFailed. Nothing arrives after cancel.
 */
public interface ConnectionListener {
    void onFinished(HttpConnection connection);

    void onProgress(HttpConnection connection, int bytesSent);

    void onResponse(HttpConnection connection, int statusCode, String statusMessage, Map headers);

    void onFailed(HttpConnection connection, Exception e);

    void onDataReceived(HttpConnection connection, byte[] data);
}
