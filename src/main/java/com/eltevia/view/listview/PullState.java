/*
 * Pull-to-refresh phases: header hidden, being dragged, or held open while refreshing.
 */
package com.eltevia.view.listview;

enum PullState {
    NONE,
    PULLING,
    REFRESHING,
}
