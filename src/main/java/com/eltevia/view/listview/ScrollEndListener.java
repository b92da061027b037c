/*
 * Callback run when a smooth scroll reaches its target, or when no scroll is needed.
 */
package com.eltevia.view.listview;

interface ScrollEndListener {
    public void onScrollEnd();
}
