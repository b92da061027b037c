package com.eltevia.events;

import java.util.HashMap;
import java.util.Map;

/**
 * What an Observer receives from a channel: the posted data, as userInfo when it was a map.
 */
public class Event {
    public final Map userInfo;

    public Event(Object data) {
        this.userInfo = data instanceof Map ? (Map) data : new HashMap();
    }
}
