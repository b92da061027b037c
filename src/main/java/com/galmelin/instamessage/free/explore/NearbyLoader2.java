/*
 * Starts nearby-user requests for a location and filter, with one request in flight at a time.
 * NearbyLoadCallback clears pendingTask when the reply arrives, which is what isRunning checks.
 */
package com.galmelin.instamessage.free.explore;

import android.location.Location;

import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.eltevia.network.RequestState;

import org.json.JSONObject;

public class NearbyLoader2 {

    /**
     * Count sent to the server; the callback keeps at most eight of the returned users.
     */
    private static final int LIMIT = 9;
    /**
     * Left package-private so NearbyLoadCallback can clear it when the request completes.
     */
    ApiRequest pendingTask;

    public void fetchNearby(Location l, JSONObject filter,NearbyListener listener) {
        // Any earlier request is cancelled, whatever its state, so its reply cannot overwrite the
        // new one.
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
            this.pendingTask = null;
        }
        this.pendingTask = ApiRequests.getLocationFiltered(l, LIMIT, filter, new NearbyLoadCallback(this, listener, l));
        this.pendingTask.start();
    }

    public boolean isRunning() {
        return this.pendingTask != null && this.pendingTask.getState() == RequestState.Running;
    }

    public void cancel() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
            this.pendingTask = null;
        }
    }
}
