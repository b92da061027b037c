/*
 * Done callback of the profile setup page; it runs the deferred registerObservers, which also
 * builds the tabs.
 */
package com.galmelin.instamessage.free.activity;

class InitRunnable implements Runnable {
    final MainTabsController owner;
    InitRunnable(MainTabsController o) {
        owner = o;
    }
    @Override
    public void run() {
        owner.registerObservers();
    }
}
