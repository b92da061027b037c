package com.galmelin.instamessage.free.account;

import com.eltevia.util.WorkerThread;

/**
 * Single lazily created worker thread named "DBThread".
 */
public class DatabaseThread extends WorkerThread {

    private static DatabaseThread sInstance;

    private DatabaseThread() {
        super("DBThread");
    }

    public static DatabaseThread getInstance() {
        if (sInstance == null) {
            synchronized (WorkerThread.class) {
                if (sInstance == null) {
                    sInstance = new DatabaseThread();
                }
            }
        }
        return sInstance;
    }

    /**
     * Dropping the instance makes the next getInstance start a new thread instead of returning a
     * quit one.
     */
    @Override
    public void quit() {
        super.quit();
        sInstance = null;
    }
}
