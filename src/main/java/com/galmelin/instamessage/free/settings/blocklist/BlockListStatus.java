/*
 * Download states for the block list; BlockListManager persists their ordinals in login
 * preferences.
 */
package com.galmelin.instamessage.free.settings.blocklist;

public enum BlockListStatus {
    INIT,
    RUNNING,
    FAILED,
    FINISHED
}
