/*
 * Shows one caller-supplied view inside a list with pull-down enabled, on a white, clickable root
 * panel.
 */
package com.galmelin.instamessage.free.base;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.eltevia.navigation.Panel;
import com.eltevia.view.listview.HSIMListView;
import com.eltevia.view.listview.HeaderAdapterBase;
import com.eltevia.view.listview.MoreDataChecker;

public class ListScreen extends Panel {
    final HeaderAdapterBase adapter;
    final HSIMListView listView;

    public ListScreen(final Context context, final View view) {
        super(context);
        getRootView().setBackgroundColor(Color.WHITE);
        this.adapter = new HeaderAdapterBase() {
            @Override
            protected int getItemCount(int paramInt) {
                // Each group reports a single item, and getItemView returns the constructor's view
                // whatever the position.
                return 1;
            }

            @Override
            protected View getItemView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                return view;
            }
        };
        this.listView = new HSIMListView(context);
        this.listView.setAdapter(this.adapter);
        this.listView.setPullDownLoadEnabled(true);
        getRootView().addView(this.listView);
        // A clickable root consumes touches, so they don't reach views beneath this panel.
        getRootView().setClickable(true);
    }

    /**
     * Installs a pull-down listener that calls the given checker when it is non-null but always
     * returns false, ignoring the checker's answer.
     */
    public void removeSubPanel(final MoreDataChecker listener) {
        this.listView.setPullDownLoadListener(new MoreDataChecker() {
            @Override
            public boolean hasMore() {
                if (listener != null) listener.hasMore();
                return false;
            }
        });
    }
}
