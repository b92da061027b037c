/*
 * Keeps, per event name, an ordered list of callbacks, and runs them for an event in registration
 * order. All access to the map is synchronized on it, so callbacks run while the lock is held.
 * Results can be collected as a list, reduced to an integer sum, or limited to the first
 * callback's result.
 */
package com.eltevia.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CallbackRegistry {

    private final HashMap callbacks = new HashMap<String, ArrayList>();


    /**
     * Each result is unboxed as an Integer and added. Callbacks returning 2 and 3 give 5, and an
     * event with no callbacks gives 0.
     */
    public int invokeSum(String event, Object data) {
        int rst = 0;
        ArrayList<Integer> results = invokeAll(event, data);
        for (Integer i : results) {
            rst += i;
        }
        return rst;
    }


    /**
     * The loop returns on its first pass, so only the earliest registered callback runs. The
     * result is null when the event has no callbacks.
     */
    public Object invokeFirst(String event, Object data) {
        synchronized (callbacks) {
            ArrayList cls = (ArrayList)callbacks.get(event);
            if (cls != null) {
                for (Object cl : cls) {
                    return ((Callback)cl).call(data);
                }
            }
            return null;
        }
    }


    public void register(String event, Callback callback) {
        synchronized (callbacks) {
            ArrayList list = (ArrayList)callbacks.get(event);
            if (list == null) {
                list = new ArrayList();
                callbacks.put(event, list);
            }
            list.add(callback);
        }
    }


    /**
     * The callback is removed from every event's list. Lists left empty stay in the map.
     */
    public void unregister(Callback cl) {
        synchronized (callbacks) {
            for (ArrayList list : (Collection<ArrayList>)callbacks.values()) {
                list.remove(cl);
            }
        }
    }


    public ArrayList invokeAll(String event, Object data) {
        ArrayList rt = new ArrayList();
        synchronized (callbacks) {
            ArrayList cls = (ArrayList)callbacks.get(event);
            if (cls == null) {
                return rt;
            }

            for (Object cl : cls) {
                Object r = ((Callback)cl).call(data);
                rt.add(r);
            }

        }
        return rt;
    }
}
