/*
 * Builds one friend-add request carrying every payload profile's ids plus a single approval flag,
 * and the responses are dispatched as FRIEND_ACTIVE records.
 */
package com.galmelin.instamessage.free.relationsync;

import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FriendAddTask extends SyncTask {

    /**
     * FriendSyncManager sets this when any target had no contact item or a removed one.
     */
    private boolean requireApproval;


    public FriendAddTask(boolean approve) {
        this.requireApproval = approve;
    }


    @Override
    protected PayloadType getRecordType() {
        return PayloadType.FRIEND_ACTIVE;
    }


    @Override
    protected ApiRequest buildRequest(ArrayList payload) {
        // Parallel lists in payload order: position i of each list holds the same profile's mid
        // and uid.
        List objectIds = new ArrayList();
        List messageIds = new ArrayList();
        Iterator iterator;
        for (iterator = payload.iterator(); iterator.hasNext(); ) {
            UserProfile profile = (UserProfile) iterator.next();
            objectIds.add(profile.mid);
            messageIds.add(profile.uid);
        }

        return ApiRequests.sendGroupMessageByFlag(objectIds, messageIds, Boolean.valueOf(this.requireApproval), null, this.listener);
    }

}
