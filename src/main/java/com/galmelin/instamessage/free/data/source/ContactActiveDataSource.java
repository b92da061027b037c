package com.galmelin.instamessage.free.data.source;

import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.galmelin.instamessage.free.persona.dao.PersonaDataSource;
import com.eltevia.db.DbTable;

/**
 * Contacts this user added (the active side of ContactData).
 */
public class ContactActiveDataSource extends PersonaDataSource {

    @Override
    protected DbTable getTable() {
        return PersonaDatabase.getInstance().contactTable;
    }
}
