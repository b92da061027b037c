/*
 * Publish/subscribe hub where named channels are created lazily on first register and dropped once
 * their last observer leaves. Each observer is also recorded under an owner object, so one call
 * can detach everything an owner registered. A post looks the channel up under the channels lock
 * and delivers on the main thread. Both maps are guarded by their own monitors; where both are
 * needed, channels is locked first or the two are taken one after the other, never in reverse
 * order.
 */
package com.eltevia.events;

import com.tormerio.util.Logger;
import com.eltevia.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

public class EventBus {

    /**
     * Channel name to its EventObservable; a channel exists only while it has at least one
     * observer.
     */
    private final HashMap channels       = new HashMap<String, EventObservable>();

    /**
     * Owner to the observers it registered, in registration order; the same observer may appear
     * more than once.
     */
    private final HashMap ownerObservers = new HashMap<String, ArrayList>();

    public EventBus() {
    }

    /**
     * The owner entry is taken out first under its own lock, then its observers are deleted from
     * every channel. Observable ignores deletes of observers it does not hold, so trying each
     * channel is harmless.
     */
    public void unregisterOwner(Object owner) {
        CommonUtils.assertDebugIf(!( owner instanceof Observer ), "owner can't be a Observer instance.");
        ArrayList ows;
        synchronized (ownerObservers) {
            ows = (ArrayList)ownerObservers.remove(owner);
        }
        if (ows != null) {
            synchronized (channels) {
                Iterator iterator = channels.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    EventObservable channel = (EventObservable)entry.getValue();
                    // remove the specified observers
                    for (Object ow : ows) {
                        channel.deleteObserver((Observer)ow);
                    }
                    // delete the channel if it has no observer
                    if (channel.countObservers() == 0) {
                        // Removing through the iterator keeps the entry-set walk valid while
                        // channels drop out.
                        iterator.remove();
                    }
                }
            }
            ows.clear();
        }
    }


    /**
     * Only the owner's observers that actually belonged to this channel are dropped from the
     * owner's list. Example: owner holds A on "x" and B on "y"; unregister(owner, "x") deletes A,
     * the count falls from 1 to 0, A leaves the list, "x" is removed, and B stays.
     */
    public void unregister(Object owner, String channel) {
        Logger.log(channel + " " + owner.toString());
        CommonUtils.assertDebugIf(!( owner instanceof Observer ), "owner can't be a Observer instance.");
        synchronized (channels) {
            EventObservable chan = (EventObservable)channels.get(channel);
            if (chan != null) {
                synchronized (ownerObservers) {
                    ArrayList ows = (ArrayList)ownerObservers.get(owner);
                    if (ows != null) {
                        Iterator iterator = ows.iterator();
                        while (iterator.hasNext()) {
                            Observer ob = (Observer)iterator.next();
                            int count = chan.countObservers();
                            chan.deleteObserver(ob);
                            // A drop in count is the only sign that this observer was a member of
                            // the channel.
                            if (chan.countObservers() < count) {
                                // observer is deleted
                                iterator.remove();
                                if (chan.countObservers() == 0) {
                                    channels.remove(channel);
                                    // Once the channel is empty, no later observer can belong to
                                    // it, so the scan stops.
                                    break;
                                }
                            }
                        }
                        if (ows.isEmpty()) {
                            ownerObservers.remove(owner);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null observer is ignored. The channel is created if absent. Observable.addObserver skips
     * an observer already in the set, yet it is still appended to the owner's list.
     */
    public void register(Object owner, String channel, Observer observer) {
        if (observer == null) {
            return;
        }
        Logger.log(channel + " " + owner.toString());
        // Owners must not be Observers, so owner keys cannot be confused with registered
        // observers.
        CommonUtils.assertDebugIf(!( owner instanceof Observer ), "owner can't be a Observer instance.");
        EventObservable chan;
        synchronized (channels) {
            chan = (EventObservable)channels.get(channel);
            if (chan == null) {
                chan = new EventObservable(channel);
                channels.put(channel, chan);
            }
        }

        // register observer in channel
        chan.addObserver(observer);

        // save observers for owner
        synchronized (ownerObservers) {
            ArrayList ows = (ArrayList)ownerObservers.get(owner);
            if (ows == null) {
                ows = new ArrayList();
                ownerObservers.put(owner, ows);
            }
            ows.add(observer);
        }
    }

    public void post(String channel) {
        postWithData(channel, (Object)null);
    }

    /**
     * The lookup happens under the lock, but notification runs later on the main thread. It runs
     * inline when the caller is already on that thread, otherwise it is queued. Posting to a
     * channel with no observers does nothing.
     */
    public void postWithData(final String channel, final Object data) {
        Logger.log(channel + " " + data);
        final EventObservable observable;
        synchronized (channels) {
            observable = (EventObservable)channels.get(channel);
        }
        if (observable != null) {
            MainApplication.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    observable.notifyObservers(data);
                }
            });
        }
    }

}
