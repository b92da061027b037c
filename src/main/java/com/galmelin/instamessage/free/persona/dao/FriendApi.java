package com.galmelin.instamessage.free.persona.dao;

import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.eltevia.db.DbTable;
import com.eltevia.db.query.DbOperation;

import java.util.ArrayList;

/**
 * Friend relations (FriendData).
 */
public class FriendApi extends PersonaDataSource {

    @Override
    protected DbTable getTable() {
        return PersonaDatabase.getInstance().friendTable;
    }

    /**
     * Stores the friend rows and the profiles, then posts PERSONA_DATA_CHANGED.
     */
    public void saveFriends(ArrayList results) {
        syncList(results);
    }

    /**
     * Deletes the friend row of each profile, matched by mid.
     */
    public void removeFriends(ArrayList results) {
        for (Object result : results) {
            UserProfile profile = (UserProfile) result;
            submit(DbOperation.delete(schema, schema.recordId.equalTo(profile.mid), null));
        }
    }
}
