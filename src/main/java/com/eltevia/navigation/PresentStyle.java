/*
 * Animation used by present: ZOOM_OUT scales up, SLIDE_UP slides in.
 */
package com.eltevia.navigation;

public enum PresentStyle {
    NONE,
    ZOOM_OUT,
    SLIDE_UP
}
