package com.galmelin.instamessage.free.persona.dao;

import com.galmelin.instamessage.free.data.cache.PersonaDatabase;
import com.galmelin.instamessage.free.data.sync.model.ContactAction;
import com.galmelin.instamessage.free.data.sync.model.RelationType;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.eltevia.db.DbTable;

import java.util.ArrayList;

/**
 * Contact relations (ContactData) and the relation lookup built on the stored records.
 */
public class RelationApi extends PersonaDataSource {

    @Override
    protected DbTable getTable() {
        return PersonaDatabase.getInstance().contactTable;
    }

    /**
     * Friend when the stored friend row is active or the contact row's type says friend, Contact
     * when the contact row's type says contact, Stranger for any other stored user and UnKnow when
     * nothing is stored for the uid.
     */
    public UserRelationType getRelationType(String uid) {
        UserProfile record = loader.findUser(uid);
        if (record == null) {
            return UserRelationType.UserRelationType_UnKnow;
        }
        if (record.friendItem != null && record.friendItem.status == ContactAction.CREATE) {
            return UserRelationType.UserRelationType_Friend;
        }
        if (record.contactItem != null) {
            if (record.contactItem.relation == RelationType.FRIEND) {
                return UserRelationType.UserRelationType_Friend;
            }
            if (record.contactItem.relation == RelationType.CONTACT) {
                return UserRelationType.UserRelationType_Contact;
            }
        }
        return UserRelationType.UserRelationType_Stranger;
    }

    /**
     * Stores the contact rows and the profiles, then posts PERSONA_DATA_CHANGED.
     */
    public void saveContacts(ArrayList results) {
        syncList(results);
    }
}
