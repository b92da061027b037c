/*
 * Binds the inherited sync flow to the friend-active payload type and endpoint, with a FriendApi
 * instance as its store, and takes the store-clearing reset and finish steps of AbstractSyncTask.
 */
package com.galmelin.instamessage.free.inbox;

import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.api.ApiEndpoints;
import com.galmelin.instamessage.free.persona.dao.FriendApi;
import com.galmelin.instamessage.free.persona.dao.PersonaDataSource;

public class FriendActiveSync extends AbstractSyncTask {

    @Override
    public PayloadType getRelation() {
        return PayloadType.FRIEND_ACTIVE;
    }

    @Override
    public PersonaDataSource createDataStore() {
        return new FriendApi();
    }

    @Override
    protected String getRelationTag() {
        return ApiEndpoints.friendQueryActiveAllUrl;
    }

}
