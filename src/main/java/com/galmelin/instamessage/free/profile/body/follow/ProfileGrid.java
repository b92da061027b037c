/*
 * Lays out a fixed grid of rows times columns cells, all created up front, and shows or hides them
 * by how many items group 0 of its adapter holds. Cells are placed by margins inside a
 * RelativeLayout; setItems passes items to the adapter and runPendingActions clears them, and
 * both, like onShowing, end with updateVisibility.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.eltevia.navigation.Panel;
import com.eltevia.view.ViewWrapper;
import com.eltevia.view.listview.GroupedAdapter;

import java.util.Collection;

public abstract class ProfileGrid extends Panel {

    protected final int rows, columns, itemWidth, itemHeight, spacingX, spacingY, visibleRows;
    private final GroupedAdapter adapter = new GroupedAdapter(this) {
        @Override
        protected Class getPanelClass(int group, int position) {
            return getViewClass(position);
        }
    };

    public ProfileGrid(RelativeLayout rootView, int rows, int columns, int itemWidth, int itemHeight, int spacingX, int spacingY, int visibleRows){
        super(rootView);
        this.rows = rows;
        this.columns = columns;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.spacingX = spacingX;
        this.spacingY = spacingY;
        this.visibleRows = visibleRows;

        for (int index = 0; index < rows * columns; index++) {
            // The third argument flags whether this is the last cell of the grid.
            View view = adapter.getItemView(0, index, index == rows * columns - 1, null, rootView);
            // With 4 columns, index 5 lands at row 1, column 1, so its margins are itemWidth plus
            // spacingX from the left and itemHeight plus spacingY from the top.
            int y = index / columns, x = index % columns;
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(itemWidth,itemHeight);
            params.setMargins(x * (itemWidth + spacingX), y * (itemHeight + spacingY), 0, 0);
            rootView.addView(view, params);
        }
        updateVisibility();
    }

    protected abstract Class getViewClass(int position);

    public void setItems(Collection items) {

        adapter.addItems(0, items);
        updateVisibility();

    }

    public ViewWrapper getItem(int index) {
        return adapter.getPanelAt(0, index);
    }

    public void runPendingActions() {
        adapter.clearGroup(0);
        updateVisibility();
    }

    @Override
    protected void onShowing() {
        super.onShowing();
        updateVisibility();
    }

    public void updateVisibility() {
        ViewGroup rootView = getRootView();
        for (int index = 0; index < rows * columns; index ++) {
            // Assumes child index equals cell index, which holds when the constructor's cells are
            // the root's only children, added in order.
            View view = rootView.getChildAt(index);

            // With 3 rows, 4 columns, 2 visible rows and 5 items, cells 0 to 4 are refreshed and
            // shown, 5 to 7 are invisible and 8 to 11 are gone.
            if (index < adapter.getGroupSize(0)) {
                adapter.refreshPanel(0, index);
                view.setVisibility(View.VISIBLE);
            } else {
                // Empty cells keep their space within the visible rows and collapse below them
                if (index < visibleRows * columns) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void destroy() {
        adapter.recycle();
        super.destroy();
    }
}
