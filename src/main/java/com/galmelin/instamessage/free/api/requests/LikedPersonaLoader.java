package com.galmelin.instamessage.free.api.requests;

import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.galmelin.instamessage.free.persona.dao.ListCallback;
import com.galmelin.instamessage.free.persona.dao.PersonaDataSource;
import com.eltevia.db.DbTable;

/**
 * Loads the people the signed-in user has liked from the local like table (LikeActiveData), newest
 * like first. Rows whose status is 0 are left out by PersonaDataSource.
 */
public class LikedPersonaLoader extends PersonaDataSource {

    @Override
    protected DbTable getTable() {
        return PersonaDatabase.getInstance().likeActiveTable;
    }

    /**
     * Hands back up to limit personas after cursor; the callback's cursor is null after the last
     * page.
     */
    public void loadPersonas(int limit, Object cursor, ListCallback callback) {
        runRequest(limit, cursor, null, null, callback);
    }
}
