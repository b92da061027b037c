/*
 * Callback through which a loaded list of blocked users is handed back.
 */
package com.galmelin.instamessage.free.settings.blocklist;

import java.util.List;

public interface BlockListCallback {
    void onBlockListLoaded(List users);
}
