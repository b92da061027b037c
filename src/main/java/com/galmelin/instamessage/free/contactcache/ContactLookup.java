/*
 * Resolves a user's profile by uid. The stored relation lookup comes first, and the contact and
 * friend items of the shared ContactManager's sync records are laid over it.
 */
package com.galmelin.instamessage.free.contactcache;

import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.galmelin.instamessage.free.persona.dao.RelationLookup;

import java.util.ArrayList;

public class ContactLookup {


    private ContactManager manager;
    ArrayList records;


    public ContactLookup() {
        this.records = new ArrayList();
        this.manager = ContactManager.getInstance();
    }


    public UserProfile findRecord(String uid) {

        // The stored profile is the base, and the cached one is used only when storage has none.
        // Each non-null item of the cached profile replaces the base's. Null comes back only when
        // both sources miss.
        UserProfile record = new RelationLookup().findUser(uid);
        UserProfile cachedRecord = this.manager.findRecord(uid);
        if (record == null) {
            record = cachedRecord;
        }
        if (cachedRecord != null) {
            if (cachedRecord.contactItem != null) {
                record.contactItem = cachedRecord.contactItem;
            }
            if (cachedRecord.friendItem != null) {
                record.friendItem = cachedRecord.friendItem;
            }
        }
        return record;
    }

}
