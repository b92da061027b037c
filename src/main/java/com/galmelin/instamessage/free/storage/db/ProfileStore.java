package com.galmelin.instamessage.free.storage.db;

import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.galmelin.instamessage.free.persona.dao.PersonaDataSource;
import com.eltevia.db.DbTable;

import java.util.ArrayList;

/**
 * Stores the like state of a user (contributeItem, as confirmed by the server) in the local like
 * table, then posts PERSONA_DATA_CHANGED with the stored profile.
 */
public class ProfileStore extends PersonaDataSource {

    @Override
    protected DbTable getTable() {
        return PersonaDatabase.getInstance().likeActiveTable;
    }

    public void saveProfile(UserProfile profile) {
        ArrayList<UserProfile> items = new ArrayList<>();
        items.add(profile);
        syncList(items);
    }
}
