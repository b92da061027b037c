package com.galmelin.instamessage.free.account;

import com.eltevia.util.WorkerThread;

/**
 * Process-wide worker thread named "WorkThread", created on the first getInstance call.
 */
public class SingleWorkThread extends WorkerThread {


    private static SingleWorkThread instance;

    private SingleWorkThread() {
        super("WorkThread");
    }


    public static SingleWorkThread getInstance() {
        if (instance == null) {
            synchronized (WorkerThread.class) {
                if (instance == null) {
                    instance = new SingleWorkThread();
                }
            }
        }

        return instance;
    }

    /**
     * Clearing instance makes the next getInstance build a new thread instead of returning the
     * stopped one.
     */
    @Override
    public void quit() {
        super.quit();
        instance = null;
    }
}
