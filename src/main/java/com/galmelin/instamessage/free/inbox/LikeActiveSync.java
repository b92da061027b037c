/*
 * Binds the inherited sync flow to the like-active payload type, its own data source and the
 * all-likes active endpoint, and takes the store-clearing reset and finish steps of
 * AbstractSyncTask.
 */
package com.galmelin.instamessage.free.inbox;

import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.api.ApiEndpoints;
import com.galmelin.instamessage.free.data.source.LikeActiveDataSource;
import com.galmelin.instamessage.free.persona.dao.PersonaDataSource;

public class LikeActiveSync extends AbstractSyncTask {

    @Override
    public PayloadType getRelation() {
        return PayloadType.LIKE_ACTIVE;
    }

    @Override
    public PersonaDataSource createDataStore() {
        return new LikeActiveDataSource();
    }

    @Override
    protected String getRelationTag() {
        return ApiEndpoints.likeQueryActiveAllUrl;
    }
}
