/*
 * Holds a record map and a request queue with its listener. clear cancels the queue's requests and
 * empties the map, which is what logout triggers.
 */
package com.galmelin.instamessage.free.relationsync;

import com.eltevia.network.NetworkRequestQueue;

public class ContactStore {
	RecordMap recordMap;
	SyncListener listener;
	NetworkRequestQueue executor;

	public ContactStore() {
		this.recordMap = new RecordMap();
		this.executor = new NetworkRequestQueue(1);
		this.listener = new ContactStoreListener(this);
	}
	
	public void clear(){
		if (this.executor != null){
			this.executor.cancelAll();
		}
		this.recordMap.clear();
	}
}
