/*
 * OK action of the logged-out dialog from handleKickout. It clears the host's overlays and
 * releases the kickout guard.
 */
package com.galmelin.instamessage.free.activity;

class SessionErrorRunnable implements Runnable {
    final MainTabsController owner;

    SessionErrorRunnable(MainTabsController o) {
        owner = o;
    }

    @Override
    public void run() {
        ((MainActivity) owner.getHost()).clearOverlays();
        owner.kickoutInProgress = false;
    }
}
