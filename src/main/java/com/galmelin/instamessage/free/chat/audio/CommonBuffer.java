/*
 * Shares an untyped queue between a producer thread and a consumer thread, guarded by one
 * reentrant lock with one condition. Callers hold the lock through lock and unlock around queue
 * access, waiting and signalling.
 */
package com.galmelin.instamessage.free.chat.audio;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CommonBuffer {
    private Lock lock = null;
    private Condition condition = null;
    private LinkedList queue;

    public CommonBuffer() {
        this.lock = new ReentrantLock();
        this.condition = this.lock.newCondition();
        queue = new LinkedList();
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * Interruption is only printed, so callers must recheck their condition after this returns.
     */
    public void awaitSignal() {
        try {
            condition.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void signalWaiter() {
        condition.signal();
    }

    public LinkedList getQueue(){
        return queue;
    }
}
