/*
 * Puts a LoadMoreListView inside the pull-refresh layout and shows a HeaderAdapterBase on it as an
 * expandable list: the groups are the headers and the children are each header's items. Groups are
 * expanded when the adapter is set, after each notifyDataSetChanged and when a header is added.
 * Group clicks are consumed so that clicking does not collapse a group. Child clicks go to the
 * cell click listener as group and child positions, scrolling updates the load-more footer, and
 * the load-more settings are passed on to the inner list.
 */
package com.eltevia.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * The pull-to-refresh and load-more list: a PullRefreshLinearLayout around a LoadMoreListView.
 * Each group of a HeaderAdapterBase shows its header as the group row and its items as children;
 * groups are always expanded.
 */
public class HSIMListView extends PullRefreshLinearLayout {

    /**
     * Set in createRefreshableView. setAdapter and the load-more methods use it without a null
     * check, so that method must have run first.
     */
    private LoadMoreListView listView;
    private HeaderAdapterBase adapter;
    private OnPositionChangeListener cellClickListener;

    public HSIMListView(Context context) {
        super(context);
    }

    public HSIMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        listView = new LoadMoreListView(context);
        // No group indicator is drawn, since groups are never collapsed by a click.
        listView.setGroupIndicator(null);
        // Returning true consumes the click, so ExpandableListView does not toggle the group.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // groups stay expanded
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                // With no listener, the click returns false and ExpandableListView handles it in
                // its default way.
                if (cellClickListener != null) {
                    cellClickListener.onPositionChanged(group, child);
                    return true;
                }
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Each scroll callback lets the list recheck its load-more footer; the positions
                // passed in are not used.
                listView.updateLoadMore();
            }
        });
        return listView;
    }

    @Override
    protected boolean isReadyToPull() {
        // An empty list can always be pulled.
        if (listView.getCount() == 0) {
            return true;
        }
        View first = listView.getChildAt(0);
        // Pulling is allowed only when the first item is showing and its top edge is not above the
        // top padding; a first row scrolled up 5 px sits below that line and blocks the pull.
        return listView.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= listView.getPaddingTop());
    }

    public void setAdapter(final HeaderAdapterBase headerAdapter) {
        this.adapter = headerAdapter;
        // The expandable adapter passes calls through to headerAdapter: counts and views are
        // fetched from it on every call, and group and child objects and ids are just their
        // positions.
        BaseExpandableListAdapter expandable = new BaseExpandableListAdapter() {
            @Override
            public int getGroupCount() {
                return headerAdapter.getHeaderCount();
            }

            @Override
            public int getChildrenCount(int group) {
                return headerAdapter.getItemCount(group);
            }

            @Override
            public Object getGroup(int group) {
                return group;
            }

            @Override
            public Object getChild(int group, int child) {
                return child;
            }

            @Override
            public long getGroupId(int group) {
                return group;
            }

            @Override
            public long getChildId(int group, int child) {
                return child;
            }

            @Override
            public boolean hasStableIds() {
                // The ids are positions, which shift when the data changes, so they are not
                // stable.
                return false;
            }

            @Override
            public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
                // Headers are always drawn as expanded, to match expandAll.
                return headerAdapter.getHeaderView(group, true, convertView, parent);
            }

            @Override
            public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
                return headerAdapter.getItemView(group, child, false, convertView, parent);
            }

            @Override
            public boolean isChildSelectable(int group, int child) {
                return true;
            }

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                // Expanding again after each data change opens groups that were added since the
                // last expand.
                expandAll();
            }
        };
        headerAdapter.expandableAdapter = expandable;
        // The header adapter keeps both the expandable adapter and this view, so it can reach them
        // later, for example to call onHeaderAdded.
        headerAdapter.listView = this;
        listView.setAdapter(expandable);
        // ExpandableListView starts with its groups collapsed, so every header is expanded right
        // after the adapter is installed.
        expandAll();
    }

    private void expandAll() {
        // Before setAdapter there is nothing to expand.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getHeaderCount(); i++) {
            listView.expandGroup(i);
        }
    }

    void onHeaderAdded(int index) {
        listView.expandGroup(index);
    }

    public void setOnCellClickListener(OnPositionChangeListener listener) {
        cellClickListener = listener;
    }

    public void setPullDownLoadEnabled(boolean enabled) {
        // Pull-down loading is the base layout's pull-to-refresh.
        setPullRefreshEnabled(enabled);
    }

    public void setScrollUpLoadEnabled(boolean enabled) {
        // Scroll-up loading is the inner list's footer; its listener and state are also passed
        // straight to LoadMoreListView.
        listView.setFooterEnabled(enabled);
    }

    public void setScrollUpLoadListener(MoreDataChecker listener) {
        listView.setOnLoadMoreListener(listener);
    }

    public void setScrollUpLoadState(LoadState state) {
        listView.setLoadState(state);
    }

    public LoadState getScrollUpLoadState() {
        return listView.getLoadState();
    }
}
