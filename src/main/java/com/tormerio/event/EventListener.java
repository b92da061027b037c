/*
 * Receives events of the types it was registered for with EventManager.
 */
package com.tormerio.event;

public interface EventListener {
    void onEvent(Event event);
}
