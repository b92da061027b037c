/*
 * Runs a task once or repeatedly after a delay. Timing is driven by a java.util.Timer thread, but
 * the task itself runs on the thread whose Handler was captured at creation. Each Timer tick only
 * posts to the Handler, and the posted runnable checks cancelled and task there, so ticks queued
 * before stop are dropped. One-shot timers stop themselves after their single run.
 */
package com.eltevia.util;

import android.os.Handler;

import com.tormerio.util.Logger;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RepeatTimer {
    boolean cancelled;
    boolean repeat;
    Runnable task;
    long interval;
    Handler handler;
    private long delay;
    private Timer timer;

    private RepeatTimer() {
    }

    private static RepeatTimer create(int delayTimeInMs, int intervalTimeInMs, boolean repeat, Handler handler, Runnable task) {
        RepeatTimer timer = new RepeatTimer();
        timer.start(delayTimeInMs, intervalTimeInMs, repeat, handler, task);
        return timer;
    }

    public static RepeatTimer scheduleRepeating(int intervalTimeInMs, Runnable task, int delayTimeInMs) {
        // new Handler() binds to the calling thread's Looper, so the factories must be called on a
        // thread that has one, and the task runs on that thread.
        return create(delayTimeInMs, intervalTimeInMs, true, new Handler(), task);
    }

    public static RepeatTimer scheduleOnce(Runnable task) {
        return create(0, 0, false, new Handler(), task);
    }

    public static RepeatTimer scheduleOnceAfter(Runnable task, int delayTimeInMs) {
        return create(delayTimeInMs, 0, false, new Handler(), task);
    }

    private void start(int delayTimeInMs, int intervalTimeInMs, boolean repeat, final Handler handler, final Runnable task) {
        this.interval = intervalTimeInMs;
        this.delay = delayTimeInMs;
        this.task = task;
        this.repeat = repeat;
        this.handler = handler;

        cancelled = false;
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Hops from the Timer thread to the handler thread; cancelled and task are checked
                // when the runnable runs, not when it is posted.
                RepeatTimer.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled && RepeatTimer.this.task != null) {
                            Logger.log("Timer Fired. " + RepeatTimer.this.task.toString() + " Interval:" + interval / 1000 + "s. Repeat:" + RepeatTimer.this.repeat);
                            RepeatTimer.this.task.run();
                            if (!RepeatTimer.this.repeat) {
                                stop();
                            }
                        }
                    }
                });
            }
        };
        if (this.repeat) {
            // Repetition is fixed-delay, so each run is scheduled relative to when the previous
            // tick actually ran.
            timer.schedule(timerTask, delayTimeInMs, intervalTimeInMs);
        } else {
            timer.schedule(timerTask, delayTimeInMs);
        }
        // The interval is logged in whole seconds by integer division, so 1,500 ms logs as 1s.
        Logger.log(String.format(Locale.US, "Timer Started. Interval:%ds. Repeat:%s", interval / 1000, this.repeat));
    }

    public void stop() {
        cancelled = true;
        if (timer != null) {
            // Cancelling ends the Timer's background thread. Nulling task also makes any runnable
            // already posted to the handler skip.
            timer.cancel();
            timer.purge();
            timer = null;
        }
        task = null;
    }


}
