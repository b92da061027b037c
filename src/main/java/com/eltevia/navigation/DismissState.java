/*
 * Back-press policy: DISMISS lets the parent remove the panel, and DISABLED swallows the press.
 */
package com.eltevia.navigation;

public enum DismissState {
    NOT_DEAL, DISMISS, DISABLED
}
