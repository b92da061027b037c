/*
 * Event of type SESSION_END that carries the millisecond timestamp passed in at construction.
 */
package com.tormerio.push2;

import com.tormerio.event.Event;
import com.tormerio.event.EventType;

public class SessionEndEvent extends Event {
	private long timestamp;

	public SessionEndEvent(long timestamp) {
		super(EventType.SESSION_END);
		this.timestamp = timestamp;
	}
}
