/*
 * Tests the event bus: observers registered under an owner and a channel receive data posted to
 * that channel, and can be removed by channel or by owner. Three observer kinds are used: a
 * java.util.Observer gets the raw data, an Observer gets an Event carrying the posted map as
 * userInfo, and a NotificationObserver gets the channel name with the data. JUnit builds a new
 * instance for each test method, so every test starts with an empty bus and an empty `seen` list.
 */
package com.eltevia.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.eltevia.TestApp.class)
public class EventBusTest {

    /**
     * Observers added here stay registered for the rest of the test, since only the second test
     * unregisters anything.
     */
    private final EventBus bus = new EventBus();
    private final List<String> seen = new ArrayList<String>();

    /**
     * Each recorder writes "who:data" into `seen`, so the assertions can tell which observer fired
     * and what it got.
     */
    private java.util.Observer recorder(final String who) {
        return new java.util.Observer() {
            @Override
            public void update(Observable o, Object data) {
                seen.add(who + ":" + data);
            }
        };
    }

    @Test
    public void postReachesEveryRegisteredObserverOfTheChannelOnly() {
        Object a = new Object(), b = new Object();
        bus.register(a, "CH", recorder("a"));
        bus.register(b, "CH", recorder("b"));
        bus.register(b, "OTHER", recorder("b2"));

        // Posting to a channel that nobody registered for must deliver nothing and must not throw.
        bus.postWithData("CH", 7);
        bus.post("NOBODY");

        // Sorted because the order in which two observers of one channel fire is not what this
        // test checks.
        Collections.sort(seen);
        assertEquals("[a:7, b:7]", seen.toString());
    }

    @Test
    public void unregisterRemovesOneChannelAndUnregisterOwnerAllOfThem() {
        Object a = new Object(), b = new Object();
        bus.register(a, "CH", recorder("a"));
        bus.register(a, "CH2", recorder("a2"));
        bus.register(b, "CH", recorder("b"));

        bus.unregister(a, "CH");
        bus.postWithData("CH", 1);
        bus.postWithData("CH2", 2);
        // No sort here, because each channel has a single observer and CH is posted before CH2.
        assertEquals("[b:1, a2:2]", seen.toString());

        seen.clear();
        // After both owners are removed, no observer of either channel is left, so the later posts
        // record nothing.
        bus.unregisterOwner(a);
        bus.unregisterOwner(b);
        bus.postWithData("CH", 3);
        bus.postWithData("CH2", 4);
        assertTrue(seen.isEmpty());
    }

    @Test
    public void eventObserversGetTheDataAsUserInfoAndTheChannelName() {
        final List<Object> got = new ArrayList<Object>();
        Object owner = new Object();
        bus.register(owner, "MAPPED", new Observer() {
            @Override
            public void onChanged(Event event) {
                // The map posted to MAPPED comes back as the event's userInfo, so the value stored
                // under "input_data" ("hello") is read out.
                got.add(event.userInfo.get("input_data"));
            }
        });
        bus.register(owner, "NAMED", new NotificationObserver() {
            @Override
            public void onEvent(String eventName, Object data) {
                // Posting 5 to NAMED records "NAMED=5".
                got.add(eventName + "=" + data);
            }
        });
        java.util.Map<String, Object> info = new java.util.HashMap<String, Object>();
        info.put("input_data", "hello");
        bus.postWithData("MAPPED", info);
        bus.postWithData("NAMED", 5);
        assertEquals("[hello, NAMED=5]", got.toString());
    }
}
