/*
 * Implements the method-less SyncListener while holding its owning ContactStore.
 */
package com.galmelin.instamessage.free.relationsync;

class ContactStoreListener implements SyncListener {
	final ContactStore store;

	ContactStoreListener(ContactStore store) {
		this.store = store;
	}
}
