/*
 * Dismiss callback of the disk-full dialog. Setting the observer's dialog back to null lets the
 * next disk-full event show the dialog again.
 */
package com.galmelin.instamessage.free.activity;

class DiskFullDismissRunnable implements Runnable {
    final DiskFullObserver parent;
    DiskFullDismissRunnable(DiskFullObserver p) {
        this.parent = p;
    }
    @Override
    public void run() {
        parent.dialog = null;
    }
}
