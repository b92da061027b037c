/*
 * Marker interface with no methods, implemented by both stores' listeners.
 */
package com.galmelin.instamessage.free.relationsync;

public interface SyncListener {


}
