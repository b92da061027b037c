/*
 * HTTP verbs a request can use; both transports map each one.
 */
package com.tormerio.instagram.http2;

public enum HttpMethod {

  GET, POST, HEAD, PUT, DELETE
}
