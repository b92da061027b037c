/*
 * Single-method hook that takes one value and returns any result.
 */
package com.eltevia.events;

public interface Callback {

    Object call(Object param);
}
