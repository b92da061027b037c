/*
 * Finger movement since the previous touch event, as getScrollDirection reports it.
 */
package com.eltevia.view.listview;

enum ScrollDirection {
    Up,
    Down,
    Stable,
}
