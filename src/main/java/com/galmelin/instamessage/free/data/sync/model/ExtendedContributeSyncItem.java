/*
 * Contribute item with no behaviour beyond ContributeSyncItem.
 */
package com.galmelin.instamessage.free.data.sync.model;

public class ExtendedContributeSyncItem extends ContributeSyncItem {

    public ExtendedContributeSyncItem() {
        super();
    }
}
