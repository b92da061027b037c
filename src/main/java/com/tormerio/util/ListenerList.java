package com.tormerio.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners that may be iterated while listeners are added or removed
 * (each iteration sees the list as it was when it began).
 */
public class ListenerList<T> extends CopyOnWriteArrayList<T> {
}
