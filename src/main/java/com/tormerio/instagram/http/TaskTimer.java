/*
 * Runs a Runnable once after a delay, or repeatedly, by having a java.util.Timer thread post it to
 * an Android Handler so it executes on that handler's thread. Each instance starts scheduling as
 * soon as a factory method builds it, and cancel() stops the Timer and blocks any run already
 * posted.
 */
package com.tormerio.instagram.http;

import android.os.Handler;

import com.tormerio.util.Logger;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TaskTimer {

    private Timer timer;
    Runnable task;
    long period;
    private long delay;
    Handler handler;
    boolean repeating;
    boolean cancelled;

    private TaskTimer() {
    }

    private static TaskTimer create(int delay, int interval, boolean repeating, Handler handler, final Runnable task) {
        TaskTimer taskTimer = new TaskTimer();
        taskTimer.start(delay, interval, repeating, handler, task);
        return taskTimer;
    }

    public static TaskTimer schedule(final Runnable task) {
        return create(0, 0, false, new Handler(), task);
    }

    public static TaskTimer scheduleDelayed(final Runnable task, int delay) {
        return create(delay, 0, false, new Handler(), task);
    }

    /**
     * Inside the posted runnable, task and repeating are the final parameters, so only the
     * cancelled field can stop a run posted before cancel(); a one-shot timer cancels itself after
     * running, which also ends the Timer thread.
     */
    private void start(int delay, int interval, boolean repeating, Handler handler, final Runnable task) {
        this.period = interval;
        this.delay = delay;
        this.task = task;
        this.repeating = repeating;
        this.handler = handler;
        cancelled = false;

        timer = new Timer();
        TimerTask internalTimerTask = new TimerTask() {

            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled && task != null) {
                            // period is shown in whole seconds by integer division: 1500 ms logs
                            // 1s, and a one-shot timer logs 0s.
                            Logger.debug("Timer Fired. " + (task.toString()) + " Interval:" + period / 1000 + "s. Repeat:" + repeating);
                            task.run();
                            if (!repeating) {
                                TaskTimer.this.cancel();
                            }
                        }
                    }
                });
            }
        };

        if (repeating) {
            // With a period, Timer.schedule repeats at a fixed delay.
            timer.schedule(internalTimerTask, delay, interval);
        } else {
            timer.schedule(internalTimerTask, delay);
        }
        Logger.debug(String.format(Locale.US, "Timer Started. Interval:%ds. Repeat:%s", period / 1000, repeating));
    }

    /**
     * Can be called more than once; later calls only set the flags again.
     */
    public void cancel() {
        cancelled = true;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        task = null;
    }
}
