/*
 * Lifecycle states a Panel moves through; DESTROY makes isAlive false.
 */
package com.eltevia.navigation;

/**
 * Panel 内部使用的状态
 */

public enum PanelState {
    INIT,
    SHOWING,
    SHOWN,
    HIDING,
    HIDDEN,
    DESTROY
}
