package com.eltevia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds (work done on other threads posts back to it). */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs everything queued on the main looper, delayed tasks included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    /** Keeps the main looper running for a while (RepeatTimer fires from its own Timer thread). */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        idle();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
