/*
 * Holds one push-derived request: the PASSIVE type it targets, its JSON payload and the creating
 * manager.
 */
package com.galmelin.instamessage.free.inbox;

import com.galmelin.instamessage.free.data.sync.model.PayloadType;

import org.json.JSONObject;

class SyncRequest {
    JSONObject payload;
    PayloadType type;
    final RBoxManager owner;

    SyncRequest(RBoxManager syncManager) {
        type = null;
        owner = syncManager;
    }
}
