/*
 * Configures the base delta sync for passive contact records through its payload type, data source
 * and query endpoint. It extends DeltaSync directly, so it lacks the reset, finish and
 * requestNextInterval steps that AbstractSyncTask adds.
 */
package com.galmelin.instamessage.free.inbox;

import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.api.ApiEndpoints;
import com.galmelin.instamessage.free.data.source.ContactPassiveDataSource;
import com.galmelin.instamessage.free.persona.dao.PersonaDataSource;

public class ContactPassiveSync extends DeltaSync {

    @Override
    public PayloadType getRelation() {
        return PayloadType.CONTACT_PASSIVE;
    }

    @Override
    public PersonaDataSource createDataStore() {
        return new ContactPassiveDataSource();
    }

    @Override
    protected String getRelationTag() {
        return ApiEndpoints.contactQueryPassiveUrl;
    }
}
