/*
 * An action that runPendingActions runs once, when the panel reaches a listed state.
 */
package com.eltevia.navigation;

class PendingAction {

    PanelState[] states;
    Runnable action;

}
