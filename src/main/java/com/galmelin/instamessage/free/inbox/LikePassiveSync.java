/*
 * Configures the base delta sync for passive like records with a PersonaLoader as its store; it
 * extends DeltaSync directly and so lacks the store wiping that AbstractSyncTask adds.
 */
package com.galmelin.instamessage.free.inbox;

import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.api.ApiEndpoints;
import com.galmelin.instamessage.free.persona.dao.PersonaDataSource;
import com.galmelin.instamessage.free.persona.dao.PersonaLoader;

public class LikePassiveSync extends DeltaSync {

    @Override
    public PayloadType getRelation() {
        return PayloadType.LIKE_PASSIVE;
    }

    @Override
    public PersonaDataSource createDataStore() {
        return new PersonaLoader();
    }

    @Override
    protected String getRelationTag() {
        return ApiEndpoints.likeQueryPassiveUrl;
    }
}
