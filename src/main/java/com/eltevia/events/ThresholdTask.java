/*
 * Collects distinct string keys and calls run() synchronously, on the calling thread, whenever the
 * number of pending keys reaches the threshold. Pending keys are not cleared after running, so
 * later adds keep triggering until clear or remove lowers the count.
 */
package com.eltevia.events;

import com.tormerio.util.Logger;

import java.util.ArrayList;

public abstract class ThresholdTask implements Runnable{
    private final ArrayList pending    = new ArrayList();
    private final int       threshold;

    public ThresholdTask(int thre) {
        threshold = thre;
    }

    public void clear() {
        pending.clear();
    }

    public void add(String current) {
        Logger.log(getClass().getName() + " : add " + current + " " + pending.toString());
        if (!pending.contains(current)) {
            pending.add(current);
        }
        // Checked even for duplicates: with threshold 2, adding "a" then "b" runs once, and adding
        // "b" again runs again because the size is still 2.
        if (pending.size() >= threshold) {
            Logger.log(getClass().getName() + " : run");
            run();
        }
    }


    public void remove(String current) {
        pending.remove(current);
        Logger.log(getClass().getName() + " : remove " + current + " " + pending.toString());
    }
}
