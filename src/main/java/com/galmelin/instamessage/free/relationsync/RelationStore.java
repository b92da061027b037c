/*
 * Holds the contact and friend sync managers that ContactManager consults for in-flight profiles,
 * plus a request queue and a record map that are emptied on logout.
 */
package com.galmelin.instamessage.free.relationsync;

import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.eltevia.network.NetworkRequestQueue;

import java.util.HashMap;

public class RelationStore {
    RecordList records;
    HashMap recordIndex;
    RecordMap recordMap;
    SyncListener listener;
    NetworkRequestQueue executor;
    FriendSyncManager contactSync;
    FriendSyncManager friendSync;

    public RelationStore(){
        this.records = new RecordList();
        this.recordIndex = new HashMap();
        this.recordMap = new RecordMap();
        this.executor = new NetworkRequestQueue(1);
        this.listener = new RelationStoreListener(this);
    }


    /**
     * Returns null whenever contactSync is unset; findFriendRecord does the same with friendSync.
     */
    public UserProfile findContactRecord(String uid) {
        UserProfile record = null;
        if(this.contactSync != null){
            record = this.contactSync.findRecord(uid);
        }
        return record;
    }

    /**
     * Cancels queued requests and empties recordMap; records, recordIndex and both sync managers
     * are left as they are.
     */
    public void clear() {
        if (this.executor != null) {
            this.executor.cancelAll();
        }
        this.recordMap.clear();
    }


    public UserProfile findFriendRecord(String uid) {
        UserProfile record = null;
        if (this.friendSync != null) {
            record = this.friendSync.findRecord(uid);
        }
        return record;
    }
}
