/*
 * Adds a waiting list to the network queue for like and unlike requests. submit checks each tag
 * against the waiting list and the running set. It then drops the request, cancels it against a
 * waiting opposite, parks it behind a running opposite, or hands it to the base queue.
 * startWaiting later resubmits the first parked request whose persona has nothing running.
 * getLikeState reads the same two sources to report the state last asked for.
 */
package com.galmelin.instamessage.free.like;

import android.text.TextUtils;

import com.tormerio.util.Logger;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.network.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps at most one like/unlike request per persona running. Requests are tagged
 * "<personaId>_like" or "<personaId>_unlike"; an opposite request for a running one waits here.
 */
public class LikePool extends NetworkRequestQueue {

    /**
     * Holds at most one request per persona, because a new request first removes a waiting
     * opposite and is dropped if its own tag is already waiting.
     */
    private final List<NetworkRequest> waitingList = new ArrayList<>();

    private boolean hasPending(final String tag) {
        for (final NetworkRequest request : waitingList) {
            if (TextUtils.equals(request.getTag(), tag)) {
                return true;
            }
        }
        return false;
    }

    private NetworkRequest findPending(final String tag) {
        for (final NetworkRequest request : waitingList) {
            if (TextUtils.equals(request.getTag(), tag)) {
                return request;
            }
        }
        return null;
    }

    private boolean removePending(final String tag) {
        for (final NetworkRequest request : waitingList) {
            if (TextUtils.equals(request.getTag(), tag)) {
                waitingList.remove(request);
                return true;
            }
        }
        return false;
    }

    /**
     * Waiting requests are checked before running ones because they are the newer intent. With a
     * like running and an unlike waiting, the result is false. Returns null when the persona has
     * nothing waiting or running.
     */
    public Boolean getLikeState(final String personaId) {
        if (findPending((new StringBuilder()).append(personaId).append("_like").toString()) != null) {
            return Boolean.valueOf(true);
        }

        if (findPending((new StringBuilder()).append(personaId).append("_unlike").toString()) != null) {
            return Boolean.valueOf(false);
        }

        if (isRunning((new StringBuilder()).append(personaId).append("_like").toString())) {
            return Boolean.valueOf(true);
        }

        if (isRunning((new StringBuilder()).append(personaId).append("_unlike").toString())) {
            return Boolean.valueOf(false);
        } else {
            return null;
        }
    }

    @Override
    public void clear() {
        waitingList.clear();
        super.clear();
    }

    @Override
    public void submit(final NetworkRequest request) {
        // The tag must contain an underscore, or substring throws. The persona id is everything
        // before the first underscore, and any suffix other than like is handled as unlike.
        final String tag = request.getTag();
        final int i = tag.indexOf("_");
        final String personaId = tag.substring(0, i);
        if (TextUtils.equals(tag.substring(1 + i), "like")) {
            // Trace: a like is running, an unlike arrives and is parked, then a like arrives
            // again. The parked unlike is removed and the new like dropped, so the running like
            // stands.
            if (removePending((new StringBuilder()).append(personaId).append("_unlike").toString())) {
                Logger.log((new StringBuilder()).append("delete waiting ").append(tag).toString());
                return;
            }
            if (hasPending((new StringBuilder()).append(personaId).append("_like").toString())) {
                Logger.log((new StringBuilder()).append("has been pending like ").append(tag).toString());
                return;
            }
            // A like arriving while an unlike runs waits here instead of reaching the base queue.
            if (isRunning((new StringBuilder()).append(personaId).append("_unlike").toString())) {
                Logger.log((new StringBuilder()).append("add waiting ").append(tag).toString());
                waitingList.add(request);
                return;
            }
            if (isRunning((new StringBuilder()).append(personaId).append("_like").toString())) {
                Logger.log((new StringBuilder()).append("has been liking ").append(tag).toString());
                return;
            }
            Logger.log((new StringBuilder()).append("add connection ").append(tag).toString());
            super.submit(request);
            return;
        }
        // The unlike path mirrors the like path with the two suffixes swapped.
        if (removePending((new StringBuilder()).append(personaId).append("_like").toString())) {
            Logger.log((new StringBuilder()).append("delete waiting ").append(tag).toString());
            return;
        }
        if (hasPending((new StringBuilder()).append(personaId).append("_unlike").toString())) {
            Logger.log((new StringBuilder()).append("has been pending unlike ").append(tag).toString());
            return;
        }
        if (isRunning((new StringBuilder()).append(personaId).append("_like").toString())) {
            Logger.log((new StringBuilder()).append("add waiting ").append(tag).toString());
            waitingList.add(request);
            return;
        }
        if (isRunning((new StringBuilder()).append(personaId).append("_unlike").toString())) {
            Logger.log((new StringBuilder()).append("has been unliking ").append(tag).toString());
            return;
        }
        Logger.log((new StringBuilder()).append("add connection ").append(tag).toString());
        super.submit(request);
    }

    @Override
    protected void startWaiting() {
        // At most one parked request is resubmitted per call, and the method returns at once.
        // Removing it inside the for-each works only because of that return. Its persona is idle
        // and it was the only parked request for it, so submit now passes it straight to the base
        // queue.
        for (final NetworkRequest request : waitingList) {
            final String tag = request.getTag();
            final String personaId = tag.substring(0, tag.indexOf("_"));
            if (!isRunning((new StringBuilder()).append(personaId).append("_like").toString())
                    && !isRunning((new StringBuilder()).append(personaId).append("_unlike").toString())) {
                Logger.log((new StringBuilder()).append("startInPool ").append(tag).toString());
                waitingList.remove(request);
                submit(request);
                return;
            }
        }

        // The base queue's own waiting handling runs only when no parked request was resubmitted.
        super.startWaiting();
    }
}
