package com.tormerio.instagram.http.method;

import java.util.ArrayList;
import java.util.List;

/**
 * Headers and body of one outgoing HTTP message, kept in the order they were added until the
 * connection sends them.
 */
public class HttpMessage {

    // Each entry is {name, value}; a name may repeat.
    protected final List<String[]> headers = new ArrayList<String[]>();
    protected String body;

    /**
     * Returns this message, so calls can be chained.
     */
    public HttpMessage addHeader(String key, String value) {
        headers.add(new String[]{key, value});
        return this;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
