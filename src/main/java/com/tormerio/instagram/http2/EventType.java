/*
 * Kinds of request events, one for each ResponseListener callback.
 */
package com.tormerio.instagram.http2;

public enum EventType {

  ConnectionFail, ConnectionSuccess, DataDownloaded, ResponseReceived, RequestSended
}
