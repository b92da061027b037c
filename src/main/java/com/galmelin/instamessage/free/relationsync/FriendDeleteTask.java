/*
 * Builds the friend-delete request from the first payload profile's mid and uid, with a null
 * JSONObject argument, and dispatches responses as FRIEND_ACTIVE records.
 */
package com.galmelin.instamessage.free.relationsync;

import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONObject;

public class FriendDeleteTask extends SyncTask {

    @Override
    protected PayloadType getRecordType() {
        return PayloadType.FRIEND_ACTIVE;
    }

    @Override
    protected ApiRequest buildRequest(ArrayList payload) {
        // Only element 0 is sent, so a payload of three profiles still yields one request for the
        // first.
        return ApiRequests.setContact(((UserProfile) payload.get(0)).mid, ((UserProfile) payload.get(0)).uid, (JSONObject) null, this.listener);
    }

}
