/*
 * Confirm action of the exit dialog shown on back press; it finishes the host.
 */
package com.galmelin.instamessage.free.activity;

class ExitRunnable implements Runnable {
    final MainTabsController owner;
    ExitRunnable(MainTabsController o) {
        owner = o;
    }
    @Override
    public void run() {
        owner.getHost().finish();
    }
}
