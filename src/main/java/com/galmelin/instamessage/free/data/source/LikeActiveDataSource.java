/*
 * Points PersonaDataSource at the like-active table of the PersonaDatabase singleton, the same
 * table LikedPersonaLoader reads.
 */
package com.galmelin.instamessage.free.data.source;

import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.galmelin.instamessage.free.persona.dao.PersonaDataSource;
import com.eltevia.db.DbTable;

/**
 * Users this user liked (LikeActiveData).
 */
public class LikeActiveDataSource extends PersonaDataSource {

    @Override
    protected DbTable getTable() {
        return PersonaDatabase.getInstance().likeActiveTable;
    }
}
