/*
 * Expandable list with a footer row whose child views show the current load state, plus touch
 * interception that an outside condition can take over. updateLoadMore checks the last visible
 * position and asks the MoreDataChecker whether more data exists. When it does, the state becomes
 * LOADING, and setLoadState swaps which footer child is visible. setFooterEnabled decides whether
 * any child shows at all, while the stored state is kept either way.
 */
package com.eltevia.view.listview;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.galmelin.instafriends.R;
import com.tormerio.util.Logger;

class LoadMoreListView extends ExpandableListView {
    private View footerView;

    /**
     * One footer child per state; currentView is the one now visible, or null when none is.
     */
    private View loadingView, finishedView, failedView, normalView, currentView;

    private boolean footerEnabled = false;

    private LoadState loadState;

    private LoadMoreCondition loadMoreCondition;

    MoreDataChecker loadMoreListener;

    /**
     * Latch used by updateLoadMore so that one arrival at the end of the list triggers loading
     * only once.
     */
    boolean canLoadMore = true;

    float lastInterceptY;

    public LoadMoreListView(Context context) {
        super(context);

        initFooter();
    }

    private void initFooter() {
        // The context must be an Activity; any other context fails this cast and the constructor
        // throws.
        footerView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.loadmore, null);
        // The lookup needs footerView inflated first; here the normal and loading states both
        // resolve to the same child.
        setFooterViews(R.id.loadmore_loading, R.id.loadmore_loading, R.id.loadmore_failed, 0);
        this.addFooterView(footerView);
    }

    /**
     * The latch is cleared once the last visible row is at least two from the end. Loading starts
     * only when the latch is clear, the last row is visible, the state is NORMAL or FAILED and the
     * listener reports more data. With 20 rows, showing row 18 clears the latch; scrolling to row
     * 19 then enters LOADING once, and later calls do nothing until the user scrolls back up.
     */
    void updateLoadMore() {
        if (getLastVisiblePosition() <= getCount() - 2) {
            canLoadMore = false;
        }

        if ((loadState == LoadState.NORMAL || loadState == LoadState.FAILED)
                && getLastVisiblePosition() == getCount() - 1) {
            if (!canLoadMore && null != loadMoreListener && loadMoreListener.hasMore()) {
                canLoadMore = true;
                setLoadState(LoadState.LOADING);
            }
        }
    }

    void setFooterViews(int normalViewId, int loadingViewId, int failedViewId, int finishedViewId) {
        normalView = footerView.findViewById(normalViewId);
        loadingView = footerView.findViewById(loadingViewId);
        failedView = footerView.findViewById(failedViewId);
        finishedView = footerView.findViewById(finishedViewId);
        if (normalView != null) {
            normalView.setVisibility(View.GONE);
        }

        if (failedView != null) {
            failedView.setVisibility(View.GONE);
            View retryButton = failedView.findViewById(R.id.loadmore_refresh);
            if (retryButton != null) {
                retryButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Retry re-enters LOADING only while the listener still reports more data;
                        // otherwise the footer stays in FAILED.
                        if (loadMoreListener.hasMore()) {
                            canLoadMore = true;
                            setLoadState(LoadState.LOADING);
                        }
                    }
                });
            }
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (finishedView != null) {
            finishedView.setVisibility(View.GONE);
        }

        // Starts from NORMAL, which also hides the current child when the footer is disabled.
        setLoadState(LoadState.NORMAL);
    }

    public void setOnLoadMoreListener(MoreDataChecker listener) {
        this.loadMoreListener = listener;
    }

    /**
     * With the footer disabled, newView stays null, so the visible child is hidden while the state
     * is still stored. Only the outgoing and incoming children change visibility, and nothing
     * changes when they are the same.
     */
    public void setLoadState(LoadState state) {
        loadState = state;
        View newView = null;
        if (footerEnabled) {
            if (loadState == LoadState.NORMAL) {
                newView = normalView;
            } else if (loadState == LoadState.LOADING) {
                newView = loadingView;
            } else if (loadState == LoadState.FAILED) {
                newView = failedView;
            } else if (loadState == LoadState.FINISHED) {
                newView = finishedView;
            }
        }
        if (currentView != newView) {
            if (currentView != null) {
                currentView.setVisibility(View.GONE);
            }
            if (newView != null) {
                newView.setVisibility(View.VISIBLE);
            }
            currentView = newView;
        }
    }

    void setLoadMoreCondition(LoadMoreCondition condition) {
        loadMoreCondition = condition;
    }

    public void setFooterEnabled(boolean enabled) {
        footerEnabled = enabled;
        // Reapplies the stored state so that the matching child appears or disappears at once.
        setLoadState(loadState);
    }

    public LoadState getLoadState() {
        return loadState;
    }

    /**
     * intercept starts true, so if the list's own interception throws, the error is logged and
     * this view takes the gesture. On DOWN the Y is recorded for the slop test: with a slop of 24
     * px, a move from 100 to 130 is intercepted when the condition allows it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = true;
        boolean passToSuper;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastInterceptY = ev.getY();
            passToSuper = true;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (loadMoreCondition != null && loadMoreCondition.canLoadMore()) {
                // A move beyond the touch slop is intercepted without asking the list
                if (Math.abs(ev.getY() - lastInterceptY) >= ViewConfiguration.get(getContext())
                        .getScaledTouchSlop()) {
                    passToSuper = false;
                } else {
                    passToSuper = true;
                }
            } else {
                passToSuper = true;
            }
        } else {
            passToSuper = true;
        }
        if (passToSuper) {
            try {
                intercept = super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                Logger.error(e.toString() + " " + e.getMessage());
            }
        }
        return intercept;
    }
}
