/*
 * Callback of the frozen-account report alert. It clears the host's overlays and drops the kickout
 * guard, so later kickout events are handled again.
 */
package com.galmelin.instamessage.free.activity;

class FrozenAccountRunnable implements Runnable {
    final MainTabsController owner;
    FrozenAccountRunnable(MainTabsController o) {
        owner = o;
    }
    @Override
    public void run() {
        ((MainActivity) owner.getHost()).clearOverlays();
        owner.kickoutInProgress = false;
    }
}
