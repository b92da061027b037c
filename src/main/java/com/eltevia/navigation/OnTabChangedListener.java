/*
 * TabPanel calls this after each switch, with the new and the previous index.
 */
package com.eltevia.navigation;

public interface OnTabChangedListener {

    void onTabChanged(int newIndex, int oldIndex);

}
