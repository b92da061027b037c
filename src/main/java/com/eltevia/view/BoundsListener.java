/*
 * Callback that receives a view's new left, top, right and bottom edges.
 */
package com.eltevia.view;

public interface BoundsListener {

    public void onBoundsChanged(int left, int top, int right, int bottom);

}
