package com.galmelin.instamessage.free.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * A one-row list: the adapter's views sit left to right, all as wide as the first one, followed by
 * the footer views, and scroll sideways by dragging or flinging. Only the visible items are
 * attached; the others go to the RecycleBin and come back as convert views. The scroll offset is
 * scroller's current x (0 = first item at the left edge). A tap on an item reports it to the item
 * click listener with its adapter position; the scroll listener counts the footers as positions
 * after the last item.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    ListAdapter adapter;
    /** Adapter position of the first visible item. */
    int firstPosition;
    final Scroller scroller;
    private final RecycleBin recycleBin = new RecycleBin(this);
    private final PositionScroller positionScroller;
    private final GestureDetector gestures;
    /** The attached item views by adapter position. */
    private final SparseArray<View> activeViews = new SparseArray<View>();
    private final ArrayList<View> footerViews = new ArrayList<View>();
    private OnHorizontalScrollListener scrollListener;
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private int itemWidth;
    private boolean dataChanged;
    private boolean dragging;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
        }
    };

    /**
     * One step of a fling or an animated move; reposts itself until the scroller has finished.
     */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            layoutChildren();
            if (more) {
                postOnAnimation(this);
            } else if (!dragging) {
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        recycleBin.setViewTypeCount(1);
        positionScroller = new PositionScroller(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling or move where it is.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    removeCallbacks(scrollStep);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!dragging) {
                    dragging = true;
                    // Once dragging, the list takes the gesture from its children and keeps it
                    // from the views around it.
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                }
                jumpTo(scroller.getCurrX() + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(scroller.getCurrX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                postOnAnimation(scrollStep);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < activeViews.size(); i++) {
                    View child = activeViews.valueAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = activeViews.keyAt(i);
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        scrapActiveViews();
        recycleBin.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
            recycleBin.setViewTypeCount(adapter.getViewTypeCount());
        }
        itemWidth = 0;
        firstPosition = 0;
        scroller.forceFinished(true);
        scroller.setFinalX(0);
        scroller.abortAnimation();
        requestLayout();
    }

    /**
     * Footers follow the last item; they stay attached and are never recycled.
     */
    public void addFooterView(View footer) {
        ViewGroup.LayoutParams given = footer.getLayoutParams();
        ListLayoutParams lp = given == null
                ? new ListLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, ITEM_VIEW_TYPE_HEADER_OR_FOOTER)
                : new ListLayoutParams(given.width, given.height, ITEM_VIEW_TYPE_HEADER_OR_FOOTER);
        footerViews.add(footer);
        addViewInLayout(footer, -1, lp, true);
        requestLayout();
    }

    public void setOnScrollListener(OnHorizontalScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        setSelection(position, false);
    }

    /**
     * Scrolls the item at position into view, sliding when animate is set.
     */
    public void setSelection(int position, boolean animate) {
        positionScroller.smoothScrollToPosition(position, animate);
    }

    /**
     * Brings the item at position into view: animated through a slide, otherwise at once.
     */
    public void scrollToPosition(int position, boolean animate) {
        if (animate) {
            positionScroller.smoothScrollToPosition(position, true);
        } else {
            positionScroller.scrollToPosition(position);
        }
    }

    /**
     * Makes the item at position fully visible: with alignEnd its right edge goes to the right edge
     * when it lies beyond it, otherwise its left edge goes to the left edge when it lies before it.
     */
    void moveToPosition(int position, boolean alignEnd, boolean animate) {
        int current = scroller.getCurrX();
        int target = current;
        int left = position * itemWidth;
        if (alignEnd) {
            int right = left + itemWidth - getInnerWidth();
            if (right > current) {
                target = right;
            }
        } else if (left < current) {
            target = left;
        }
        moveTo(target, animate);
    }

    /**
     * Puts the left edge of the item at position offset pixels from the list's left edge.
     */
    void moveToPositionWithOffset(int position, int offset, boolean animate) {
        moveTo(position * itemWidth - offset, animate);
    }

    @Override
    public void removeDetachedView(View child, boolean animate) {
        // Widened so RecycleBin can drop the views it pools.
        super.removeDetachedView(child, animate);
    }

    private void moveTo(int target, boolean animate) {
        target = Math.max(0, Math.min(getMaxScrollX(), target));
        if (animate) {
            scroller.forceFinished(true);
            scroller.startScroll(scroller.getCurrX(), 0, target - scroller.getCurrX(), 0, 300);
            removeCallbacks(scrollStep);
            postOnAnimation(scrollStep);
        } else {
            jumpTo(target);
        }
    }

    private void jumpTo(int x) {
        x = Math.max(0, Math.min(getMaxScrollX(), x));
        scroller.forceFinished(true);
        scroller.setFinalX(x);
        scroller.abortAnimation();
        layoutChildren();
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    private int getInnerWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getFootersWidth() {
        int width = 0;
        for (View footer : footerViews) {
            if (footer.getVisibility() != GONE) {
                width += footer.getMeasuredWidth();
            }
        }
        return width;
    }

    private int getMaxScrollX() {
        int count = adapter == null ? 0 : adapter.getCount();
        return Math.max(0, count * itemWidth + getFootersWidth() - getInnerWidth());
    }

    /**
     * Detaches every item view into the RecycleBin.
     */
    private void scrapActiveViews() {
        for (int i = 0; i < activeViews.size(); i++) {
            View child = activeViews.valueAt(i);
            detachViewFromParent(child);
            recycleBin.addScrapView(child);
        }
        activeViews.clear();
    }

    /**
     * The view for position, built on a pooled view where one is free, attached before the footers.
     */
    private View obtainView(int position) {
        View scrap = recycleBin.getScrapView(position);
        View child = adapter.getView(position, scrap, this);
        ViewGroup.LayoutParams given = child.getLayoutParams();
        ListLayoutParams lp;
        if (given instanceof ListLayoutParams) {
            lp = (ListLayoutParams) given;
        } else if (given != null) {
            lp = new ListLayoutParams(given);
        } else {
            lp = new ListLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0);
        }
        lp.viewType = adapter.getItemViewType(position);
        int index = getChildCount() - footerViews.size();
        if (child == scrap) {
            attachViewToParent(child, index, lp);
        } else {
            if (scrap != null) {
                recycleBin.addScrapView(scrap);
            }
            addViewInLayout(child, index, lp, true);
        }
        activeViews.put(position, child);
        measureChild(child);
        return child;
    }

    private void measureChild(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int height = getHeight() > 0 ? getHeight() - getPaddingTop() - getPaddingBottom() : 0;
        int widthSpec = lp.width > 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        if (lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (lp.height == LayoutParams.MATCH_PARENT && height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else if (height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Without a fixed height the row is as tall as its tallest attached view.
            int tallest = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureChild(child);
                tallest = Math.max(tallest, child.getMeasuredHeight());
            }
            if (activeViews.size() == 0 && adapter != null && adapter.getCount() > 0) {
                // The first item is attached now; the next layout keeps or recycles it.
                tallest = Math.max(tallest, obtainView(0).getMeasuredHeight());
            }
            tallest += getPaddingTop() + getPaddingBottom();
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(height, tallest) : tallest;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren();
    }

    /**
     * Attaches the items that fall in view at the scroller's offset, recycles the rest, and places
     * them and the footers.
     */
    void layoutChildren() {
        int count = adapter == null ? 0 : adapter.getCount();
        if (dataChanged || count == 0) {
            dataChanged = false;
            scrapActiveViews();
        }
        for (View footer : footerViews) {
            measureChild(footer);
        }
        if (count > 0 && itemWidth <= 0) {
            View first = activeViews.get(0);
            if (first == null) {
                first = obtainView(0);
            }
            itemWidth = first.getMeasuredWidth();
        }
        int step = Math.max(itemWidth, 1);
        int innerWidth = getInnerWidth();
        int x = Math.max(0, Math.min(getMaxScrollX(), scroller.getCurrX()));
        if (scroller.isFinished() && x != scroller.getCurrX()) {
            scroller.setFinalX(x);
            scroller.abortAnimation();
        }

        // first is count when only footers are in view.
        int first = Math.min(count, x / step);
        int last = Math.min(count - 1, (x + Math.max(innerWidth, 1) - 1) / step);
        // Items that left the view go back to the bin first, so the new ones can take their views.
        for (int i = activeViews.size() - 1; i >= 0; i--) {
            int position = activeViews.keyAt(i);
            if (position < first || position > last) {
                View child = activeViews.valueAt(i);
                activeViews.removeAt(i);
                detachViewFromParent(child);
                recycleBin.addScrapView(child);
            }
        }
        int top = getPaddingTop();
        for (int position = first; position <= last; position++) {
            View child = activeViews.get(position);
            if (child == null) {
                child = obtainView(position);
            } else {
                measureChild(child);
            }
            int childLeft = getPaddingLeft() + position * itemWidth - x;
            child.layout(childLeft, top, childLeft + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        firstPosition = first;

        int footerLeft = getPaddingLeft() + count * itemWidth - x;
        int visibleFooters = 0;
        for (View footer : footerViews) {
            if (footer.getVisibility() == GONE) {
                continue;
            }
            footer.layout(footerLeft, top, footerLeft + footer.getMeasuredWidth(), top + footer.getMeasuredHeight());
            if (footerLeft < getPaddingLeft() + innerWidth && footerLeft + footer.getMeasuredWidth() > getPaddingLeft()) {
                visibleFooters++;
            }
            footerLeft += footer.getMeasuredWidth();
        }
        invalidate();

        if (scrollListener != null) {
            int visibleItems = last >= first ? last - first + 1 : 0;
            scrollListener.onScroll(this, first, visibleItems + visibleFooters, count + footerViews.size());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event reaches the gesture detector once, whichever view ends up handling it.
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (scroller.isFinished()) {
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
