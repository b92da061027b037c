/*
 * Carries one request event to a ResponseListener as a Runnable. It holds only the fields that
 * event needs: bytesSent for RequestSended, code, message and headers for ResponseReceived, data
 * for DataDownloaded, error for ConnectionFail. The setters fill those fields before the
 * dispatcher runs, and fields an event does not use stay at their defaults.
 */
package com.tormerio.instagram.http2;

import java.util.Map;

class ResponseDispatcher implements Runnable {

    private HttpRequest request;
    private EventType eventType;
    private ResponseListener listener;
    private Map headers;
    private int responseCode;
    private String responseMessage;
    private Exception error;
    private byte[] data;
    private int bytesSent;

    public ResponseDispatcher(HttpRequest request, EventType type, ResponseListener listener) {
        this.request = request;
        this.eventType = type;
        this.listener = listener;
    }

    public void setBytesSent(int bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setResponse(int responseCode, String responseMessage, Map headers) {
        this.responseCode = responseCode;
        this.headers = headers;
        this.responseMessage = responseMessage;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public void run() {
        // Cancellation is checked when the dispatcher runs, not when it was created, so a cancel
        // that lands after an event is queued still suppresses that callback.
        if (!request.isCancelled()) {
            switch (eventType) {
                case DataDownloaded:
                    listener.onDataDownloaded(request, data);
                    break;
                case RequestSended:
                    listener.onRequestSent(request, bytesSent);
                    break;
                case ResponseReceived:
                    listener.onResponseReceived(request, responseCode, responseMessage, headers);
                    break;
                case ConnectionFail:
                    listener.onConnectionFail(request, error);
                    break;
                case ConnectionSuccess:
                    listener.onConnectionSuccess(request);
                    break;
            }
        }
    }
}
