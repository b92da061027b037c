/*
 * Sets whether ResizeAnimation places and scales a view from its origin or from its center.
 */
package com.eltevia.view;

public enum Gravity {
    ORIGIN,
    CENTER
}
