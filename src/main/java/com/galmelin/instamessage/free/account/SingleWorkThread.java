/*
 * Lazily creates one shared worker thread named "WorkThread" with double-checked locking on the
 * volatile instance field. quit stops it and clears the field, so the next getInstance builds a
 * fresh thread.
 */
package com.galmelin.instamessage.free.account;

import com.eltevia.util.WorkerThread;

public class SingleWorkThread extends WorkerThread {


    private static volatile SingleWorkThread instance;

    private SingleWorkThread() {
        super("WorkThread");
    }


    public static SingleWorkThread getInstance() {
        SingleWorkThread result = instance;
        if (result == null) {
            synchronized (WorkerThread.class) {
                // The value is read again under the lock because another thread may have created
                // the instance after the first unlocked check.
                result = instance;
                if (result == null) {
                    result = new SingleWorkThread();
                    instance = result;
                }
            }
        }

        return result;
    }

    @Override
    public void quit() {
        super.quit();
        instance = null;
    }
}
