/*
 * ArrayList of UserProfile that keeps uids unique ignoring case and finds entries by uid.
 */
package com.galmelin.instamessage.free.relationsync;

import com.galmelin.instamessage.free.data.sync.model.UserProfile;

import java.util.ArrayList;
import java.util.Iterator;

public class RecordList extends ArrayList {

	

	public RecordList() {
		super();
	}
	
	/**
	 * Linear scan that returns the first uid match ignoring case, or null.
	 */
	public UserProfile findRecord(String uid){
    	UserProfile userProfile = null;
    	Iterator iterator = iterator();
    	while(iterator.hasNext()) {
    		UserProfile record = (UserProfile)iterator.next();
    		if (record.uid.equalsIgnoreCase(uid)){
    			userProfile = record;
    			break;
    		}  		
    	}
    	return userProfile;
    }

	/**
	 * Returns true even when nothing is appended because a matching uid, such as "AB" against
	 * "ab", is already present.
	 */
	public boolean addUnique(UserProfile userProfile) {
		boolean exists = false;
		Iterator iterator = iterator();
    	while(iterator.hasNext()) {
    		UserProfile r = (UserProfile)iterator.next();
    		if(r.uid.equalsIgnoreCase(userProfile.uid)){
    			exists = true;
    			break;
    		}
    	}
    	if(!exists) {
    		super.add(userProfile);
    	}
		return true;
	}

	@Override
	public boolean add(Object object) {
		UserProfile record = (UserProfile) object;
		return addUnique(record);
	}

}
