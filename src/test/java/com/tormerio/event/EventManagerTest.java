/*
 * Registers one listener twice for SESSION_START and another for GCM_TOKEN_RECEIVED on the shared
 * EventManager, dispatches three events and checks what was heard, in order. A single "start"
 * means a repeated registration is expected to count once, and EXIT_BY_HOME_KEY, which has no
 * listener, adds nothing.
 */
package com.tormerio.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Library events reach the listeners registered for their type, once each. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventManagerTest {

    @Test
    public void dispatchReachesOnlyTheListenersOfTheEventsType() {
        final List<String> heard = new ArrayList<String>();
        EventListener starts = event -> heard.add("start");
        EventListener tokens = event -> heard.add("token:" + ((DeviceTokenEvent) event).getToken());
        EventManager events = EventManager.getInstance();
        events.addListener(EventType.SESSION_START, starts);
        events.addListener(EventType.SESSION_START, starts);
        events.addListener(EventType.GCM_TOKEN_RECEIVED, tokens);

        events.dispatch(new Event(EventType.SESSION_START));
        // The token listener casts its event, so a DeviceTokenEvent is expected to carry
        // GCM_TOKEN_RECEIVED.
        events.dispatch(new DeviceTokenEvent("tok-1"));
        events.dispatch(new Event(EventType.EXIT_BY_HOME_KEY));

        assertEquals(List.of("start", "token:tok-1"), heard);
    }
}
