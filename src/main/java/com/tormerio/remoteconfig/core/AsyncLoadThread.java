/*
 * A thread that, once started, runs the owner's combined config and alert load off the caller's
 * thread.
 */
package com.tormerio.remoteconfig.core;

import com.tormerio.util.Logger;

class AsyncLoadThread extends Thread {
    final RemoteConfigManager owner;

    AsyncLoadThread(RemoteConfigManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.info("start remoteconfig and alert loading async.");
        this.owner.loadConfigAndAlerts();
    }
}
