/*
 * Runs work on one dedicated HandlerThread, either fire-and-forget through post or blocking the
 * caller until done through submit. A shared cancelled flag gates every task wrapped by post and
 * submit. The internal runAndWait path is not gated, so quit, cancelAndRun and runAndResume still
 * execute after cancellation. Calls made from the worker thread itself run inline, so a blocking
 * call never waits on its own queue.
 */
package com.eltevia.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class WorkerThread {
    private Handler handler;
    private HandlerThread workerThread;
    /**
     * Set by quit and cancelAndRun and cleared only by runAndResume; it is checked on the worker
     * when a wrapped task runs, not when it is posted.
     */
    boolean cancelled = false;

    public WorkerThread(String name) {
        workerThread = new HandlerThread(name);
        workerThread.start();
        // getLooper blocks until the started thread has prepared its Looper, so the handler is
        // usable at once.
        handler = new Handler(workerThread.getLooper());
    }

    private Object executeAndWait(Callable c) {
        if (c == null) {
            c = new Callable() {
                @Override
                public Object call() {
                    return null;
                }
            };
        }
        //在worker线程中执行并等待结果
        if (Thread.currentThread() == workerThread) {
            try {
                return c.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            FutureTask futureTask = new FutureTask<>(c);
            handler.post(futureTask);
            try {
                // Blocks until the worker runs the task; an interrupt or an exception from the
                // callable is printed and null is returned.
                return futureTask.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private Callable wrapCallable(final Callable c) {
        return new Callable() {
            @Override
            public Object call() {
                if (!cancelled) {
                    if (c != null) {
                        try {
                            return c.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }
        };
    }

    private void runAndWait(final Runnable runnable) {
        if (Thread.currentThread() == workerThread) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            final Object lock = new Object();
            // The post is made while holding lock, and the worker's notify needs the same lock,
            // which lock.wait releases. So the notify cannot happen before the caller is waiting.
            synchronized (lock) {
                try {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (runnable != null) {
                                    runnable.run();
                                }
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            } finally {
                                synchronized (lock) {
                                    lock.notify();
                                }
                            }
                        }
                    });
                    lock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Runnable wrapRunnable(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    if (r != null) {
                        r.run();
                    }
                }
            }
        };
    }


    //在worker线程中执行并返回结果
    public Object submit(Callable c) {
        return executeAndWait(wrapCallable(c));
    }

    public void post(Runnable runnable) {
        final Runnable r = wrapRunnable(runnable);
        if (Thread.currentThread() != workerThread) {
            handler.post(r);
        } else {
            r.run();
        }
    }

    public void quit() {
        cancelled = true;
        // The empty task is queued behind everything already posted, and the handler runs its
        // queue in order. So when this returns, every earlier task has been dequeued and, with
        // cancelled set, skipped.
        runAndWait(new Runnable() {
            @Override
            public void run() {

            }
        });
        // Stops the looper, so tasks posted afterwards are not run.
        workerThread.quit();
    }

    //取消后续任务并同步运行
    public void cancelAndRun(Runnable runable) {
        cancelled = true;
        // The runnable bypasses the flag and runs synchronously on the worker; cancelled stays set
        // until runAndResume.
        runAndWait(runable);
    }

    public void runAndResume(final Runnable runnable) {
        runAndWait(new Runnable() {
            @Override
            public void run() {
                if (runnable != null) {
                    runnable.run();
                }
                // The flag is cleared on the worker after the runnable, so tasks queued before
                // this call still skip while tasks queued after it run.
                cancelled = false;
            }
        });
    }
}
