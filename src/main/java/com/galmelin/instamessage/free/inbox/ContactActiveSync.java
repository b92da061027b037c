/*
 * Binds the inherited sync flow to the contact-active payload type, its own data source and the
 * all-contacts active query endpoint; as an AbstractSyncTask it also gets the store-clearing reset
 * and finish steps.
 */
package com.galmelin.instamessage.free.inbox;

import com.galmelin.instamessage.free.data.sync.model.PayloadType;
import com.galmelin.instamessage.free.api.ApiEndpoints;
import com.galmelin.instamessage.free.data.source.ContactActiveDataSource;
import com.galmelin.instamessage.free.persona.dao.PersonaDataSource;

public class ContactActiveSync extends AbstractSyncTask {

    @Override
    public PayloadType getRelation() {
        return PayloadType.CONTACT_ACTIVE;
    }

    @Override
    public PersonaDataSource createDataStore() {
        return new ContactActiveDataSource();
    }

    @Override
    protected String getRelationTag() {
        return ApiEndpoints.contactQueryActiveAllUrl;
    }
}
