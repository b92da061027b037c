package com.tormerio.instagram.http2;

import java.io.File;
import java.io.InputStream;

/**
 * Everything one HttpRequest sends: url, method, timeouts, headers and one body source (bytes,
 * file or stream, used in that order). The transports read it; cancel state is the request's.
 */
class RequestParams {

    private final HttpRequest request;

    String url;
    HttpMethod method = HttpMethod.GET;
    int connectTimeout = 30000;
    int readTimeout = 30000;
    Boolean followRedirects;
    Boolean useCaches;
    final HeaderMap headers = new HeaderMap();
    byte[] body;
    File file;
    InputStream stream;
    int bufferSize = 8192;
    int fileBufferSize = 8192;

    RequestParams(HttpRequest request) {
        this.request = request;
    }

    HttpRequest getRequest() {
        return request;
    }

    HttpRequest getCancelState() {
        return request;
    }

    void setMethod(HttpMethod method) {
        this.method = method;
    }

    void setBody(byte[] body) {
        this.body = body;
    }
}
