/*
 * Builds the contact-add request for a payload of profiles, and the response is dispatched as
 * CONTACT_ACTIVE records.
 */
package com.galmelin.instamessage.free.relationsync;

import com.galmelin.instamessage.free.api.ApiRequest;
import com.galmelin.instamessage.free.api.ApiRequests;
import com.galmelin.instamessage.free.data.sync.model.ContactSource;
import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.galmelin.instamessage.free.inbox.RBoxManager;
import com.galmelin.instamessage.free.inbox.SyncState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactAddTask extends SyncTask {

    @Override
    protected PayloadType getRecordType() {
        return PayloadType.CONTACT_ACTIVE;
    }

    @Override
    protected ApiRequest buildRequest(ArrayList payload) {
        // mid and uid go into two parallel lists in payload order, so index i of both lists
        // describes the same profile.
        List objectIds = new ArrayList();
        List messageIds = new ArrayList();
        Iterator iterator = payload.iterator();
        while (iterator.hasNext()) {
            UserProfile profile = (UserProfile) iterator.next();
            objectIds.add(profile.mid);
            messageIds.add(profile.uid);
        }
        // The contact source comes from the first profile only, so the payload must be non-empty
        // and its first profile must have a contactItem. isUpdate is true only once the overall
        // sync state is SYNC_FINISHED.
        ContactSource chatType = ((UserProfile) payload.get(0)).contactItem.contactSource;
        boolean isUpdate = RBoxManager.getInstance().getOverallSyncState() == SyncState.SYNC_FINISHED;
        return ApiRequests.sendGroupMessage(objectIds, messageIds, chatType, isUpdate, null, this.listener);
    }

}
