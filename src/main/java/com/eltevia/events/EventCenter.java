package com.eltevia.events;

/**
 * The application's channel bus under the name some screens use for it.
 */
public class EventCenter {
    public static final EventBus instance = MainApplication.eventBus;
}
