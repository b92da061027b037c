/*
 * Provides one lazily created WorkerThread named "DBThread", shared by all callers and recreated
 * after it quits.
 */
package com.galmelin.instamessage.free.account;

import com.eltevia.util.WorkerThread;

public class DatabaseThread extends WorkerThread {

    private static volatile DatabaseThread sInstance;

    private DatabaseThread() {
        super("DBThread");
    }

    public static DatabaseThread getInstance() {
        DatabaseThread result = sInstance;
        if (result == null) {
            // Double-checked locking on the volatile field, using WorkerThread.class, the same
            // lock quit takes.
            synchronized (WorkerThread.class) {
                result = sInstance;
                if (result == null) {
                    result = new DatabaseThread();
                    sInstance = result;
                }
            }
        }
        return result;
    }

    @Override
    public void quit() {
        super.quit();
        synchronized (WorkerThread.class) {
            // Clears the singleton only if it still points at this thread, so the next getInstance
            // starts a fresh thread instead of returning the quit one.
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
