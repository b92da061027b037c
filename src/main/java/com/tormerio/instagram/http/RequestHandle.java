package com.tormerio.instagram.http;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of requests that are still pending. A request leaves its group once it completes,
 * fails or is canceled.
 */
public class RequestHandle {

    private final List<HttpRequest> requests = new ArrayList<HttpRequest>();

    public void remove(HttpRequest request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }
}
