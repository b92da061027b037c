/*
 * Posts HSIM_APP_ENTER_FOREGROUND. registerObservers queues it so that ResumeObserver runs once
 * right after setup.
 */
package com.galmelin.instamessage.free.activity;

import com.eltevia.events.MainApplication;

class ForegroundRunnable implements Runnable {
    final MainTabsController owner;
    ForegroundRunnable(MainTabsController o) {
        owner = o;
    }
    @Override
    public void run() {
        MainApplication.eventBus.post("HSIM_APP_ENTER_FOREGROUND");
    }
}
