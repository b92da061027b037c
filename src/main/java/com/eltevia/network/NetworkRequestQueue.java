package com.eltevia.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A bounded queue of NetworkRequests: at most maxRunning run at once, the rest wait in order and
 * start as running ones finish (each request reports back through removeRequest).
 */
public class NetworkRequestQueue {

    private final int maxRunning;
    private final ArrayList<NetworkRequest> running = new ArrayList<NetworkRequest>();
    private final ArrayList<NetworkRequest> waiting = new ArrayList<NetworkRequest>();

    public NetworkRequestQueue() {
        this(10);
    }

    public NetworkRequestQueue(int maxRunning) {
        this.maxRunning = maxRunning < 1 ? 1 : maxRunning;
    }

    /**
     * Starts the request now when a slot is free, otherwise queues it.
     */
    public void submit(NetworkRequest request) {
        if (request == null || running.contains(request) || waiting.contains(request)) {
            return;
        }
        request.requestListener = this;
        if (running.size() < maxRunning) {
            running.add(request);
            request.start();
        } else {
            waiting.add(request);
        }
    }

    /**
     * A request that finished, failed or was cancelled leaves the queue and frees its slot.
     */
    public void removeRequest(NetworkRequest request) {
        running.remove(request);
        waiting.remove(request);
        startWaiting();
    }

    protected void startWaiting() {
        while (running.size() < maxRunning && !waiting.isEmpty()) {
            NetworkRequest next = waiting.remove(0);
            running.add(next);
            next.start();
        }
    }

    public boolean isRunning(String tag) {
        for (NetworkRequest request : running) {
            if (TextUtils.equals(request.getTag(), tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requests with this tag that are running or waiting.
     */
    public List<NetworkRequest> getPending(String tag) {
        ArrayList<NetworkRequest> result = new ArrayList<NetworkRequest>();
        for (NetworkRequest request : running) {
            if (TextUtils.equals(request.getTag(), tag)) {
                result.add(request);
            }
        }
        for (NetworkRequest request : waiting) {
            if (TextUtils.equals(request.getTag(), tag)) {
                result.add(request);
            }
        }
        return result;
    }

    public int pendingCount() {
        return running.size() + waiting.size();
    }

    public void cancelByTag(String tag) {
        for (NetworkRequest request : getPending(tag)) {
            request.cancel();
        }
    }

    /**
     * Drops the waiting requests; running ones go on.
     */
    public void clear() {
        ArrayList<NetworkRequest> dropped = new ArrayList<NetworkRequest>(waiting);
        waiting.clear();
        for (NetworkRequest request : dropped) {
            request.cancel();
        }
    }

    /**
     * Cancels every running and waiting request.
     */
    public void cancelAll() {
        ArrayList<NetworkRequest> all = new ArrayList<NetworkRequest>(waiting);
        all.addAll(running);
        waiting.clear();
        running.clear();
        for (NetworkRequest request : all) {
            request.cancel();
        }
    }
}
