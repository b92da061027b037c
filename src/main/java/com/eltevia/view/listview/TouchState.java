/*
 * Modes onTouch uses: normal handling, swallowing events, or restarting with DOWN.
 */
package com.eltevia.view.listview;

enum TouchState {
    None,
    Intercept,
    Reset,
}
