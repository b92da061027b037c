/*
 * Asked during moves whether the list should intercept drags past the touch slop.
 */
package com.eltevia.view.listview;

interface LoadMoreCondition {
    public boolean canLoadMore();
}
