/*
 * Vertical layout that stacks a pull-to-refresh header above a content view supplied by a
 * subclass, and turns downward drags on that content into a refresh gesture. The header starts
 * hidden; pulling scrolls the layout to a negative scrollY to reveal it, and releasing beyond
 * headerHeight calls startRefresh, which holds the header open at -headerHeight. SmoothScroller
 * animates these moves and calls back through scrollToOffset, updatePullProgress and
 * setHeaderBottomMargin. pullState tracks the refresh phase, while touchState lets onTouch swallow
 * events during the return animation and then restart the content's gesture with a synthetic DOWN.
 */
package com.eltevia.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tormerio.util.Logger;

abstract class PullRefreshLinearLayout
        extends LinearLayout
        implements View.OnTouchListener {

    // ===========================================================
    // Fields
    // ===========================================================

    private final int duration = 250;

    /**
     * Divides finger travel for most pull moves, so a 30 px drag scrolls the layout 20 px.
     */
    private final float pullResistance = 1.5f;

    private SmoothScroller scroller;

    private PullState pullState = PullState.NONE;

    View refreshableView;

    MoreDataChecker pullDownLoadListener;

    PullToRefreshHeader headerLayout;

    TouchState touchState = TouchState.None;

    /**
     * Serves both as the header's hidden offset and as the release distance that starts a refresh;
     * init replaces the default with the header's refresh threshold.
     */
    int headerHeight = 180;

    /**
     * -1 marks no recorded position; downY returns to -1 on every up or cancel, so the next DOWN
     * starts a new gesture.
     */
    private float lastY = -1, downY = -1;

    private boolean pullRefreshEnabled = false;

    private boolean touchMoved = false;

    private LoadState pullDownLoadState = LoadState.NORMAL;

    /**
     * True while the current gesture is handled as a pull, so later moves skip the touch-slop
     * check.
     */
    private boolean pullHandled = false;

    // ===========================================================
    // Constructors
    // ===========================================================

    PullRefreshLinearLayout(Context context) {
        super(context);
        this.init(context, null);
    }

    PullRefreshLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    PullRefreshLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs);
    }

    /**
     * Must return a non-null view; init throws otherwise.
     */
    protected abstract View createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Gate used both when deciding whether a downward drag becomes a pull and when handling
     * release.
     */
    protected abstract boolean isReadyToPull();

    /**
     * Hook run whenever a move is rewritten into a DOWN.
     */
    protected void onTouchReset() { }

    protected void onTouchDown() { }

    // ===========================================================
    // Methods
    // ===========================================================

    private void setPaddingOffsets(int mBottomOffset, int mTopOffset) {
        // The first argument is negated into the top padding and the second into the bottom
        // padding; left and right padding are kept.
        final int mLeftOffset;
        final int mRightOffset;

            mLeftOffset = getPaddingLeft();
            mRightOffset = getPaddingRight();

            this.setPadding(mLeftOffset, -mBottomOffset, mRightOffset, -mTopOffset);

    }

    /**
     * Only one scroller runs at a time, so any earlier one is cancelled first. When the layout
     * already sits at scrollValue, no animation is created, but the listener is still called,
     * posted to the message queue rather than run inline.
     */
    final void smoothScrollTo(int scrollValue, long duration, long delayMillis,
            ScrollEndListener listener) {
        if (null != scroller) {
            scroller.cancel();
        }

        int oldScrollValue = this.getScrollYValue();
        boolean post = oldScrollValue != scrollValue;

        if (post) {
            scroller = new SmoothScroller(this, oldScrollValue, scrollValue, duration, listener);

            if (delayMillis > 0) {
                postDelayed(scroller, delayMillis);
            } else {
                post(scroller);
            }
        } else {
            if (null != listener) {
                final ScrollEndListener listenerCopy = listener;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listenerCopy.onScrollEnd();
                    }

                });
            }
        }
    }

    private void smoothScrollTo(int scrollValue, ScrollEndListener listener) {
        smoothScrollTo(scrollValue, getSmoothScrollDuration(), 0, listener);
    }

    /**
     * Order matters: the header must exist before headerHeight is read from it, and the content is
     * added before addHeaderView inserts the header at index 0 above it.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        // Create Loading Views ready for use later
        headerLayout = createHeaderLayout(context, attrs);
        if (null != headerLayout) {
            headerHeight = headerLayout.getRefreshThreshold();
        }
        refreshableView = createRefreshableView(context, attrs);

        // -1 is MATCH_PARENT for both width and height.
        this.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        if (refreshableView == null) {
            throw new NullPointerException("Refreshable view can not be null.");
        }
        addContentView(context, refreshableView);
        addHeaderView(context);

        // Touches are observed on the content view through onTouch rather than intercepted at this
        // layout.
        refreshableView.setOnTouchListener(this);

        // Hide the header above the top edge with a negative top padding
        setPaddingOffsets(headerHeight, 0);

    }

    void scrollToOffset(int x, int y) {
        scrollTo(x, y);
    }

    private void scrollByOffset(int x, int y) {
        scrollBy(x, y);
    }

    private int getScrollYValue() {
        return getScrollY();
    }

    /**
     * Progress stays unset for the first half of headerHeight, then rises linearly. With
     * headerHeight 180, scrollY -135 gives (135 - 90) / 180 * 2 = 0.5, -180 gives 1.0, and deeper
     * pulls exceed 1.
     */
    void updatePullProgress() {
        if (null != headerLayout && 0 != headerHeight && !isRefreshing()) {
            int scrollYValue = getScrollYValue();
            int absScrollYValue = Math.abs(scrollYValue);
            if (absScrollYValue >= (headerHeight / 2)) {
                float progress = (float) (absScrollYValue - (headerHeight / 2)) / headerHeight * 2;
                headerLayout.setProgress(progress);
            }
        }
    }

    /**
     * Negative margins are clamped to 0; the cast holds because addHeaderView gives the header
     * LinearLayout params.
     */
    final void setHeaderBottomMargin(int margin) {
        if (margin < 0) {
            margin = 0;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
        params.setMargins(0, 0, 0, margin);
        headerLayout.setLayoutParams(params);
        Log.d("setHeaderBottomMargin", " :" + margin);
    }

    /**
     * Compares with the previous event's Y, truncated to an int, so moves under one pixel count as
     * Stable; Down means the finger moved down the screen.
     */
    ScrollDirection getScrollDirection(MotionEvent event) {
        int diff = (int) (event.getY() - lastY);
        if (Math.abs(diff) == 0) {
            return ScrollDirection.Stable;
        } else {
            return diff < 0 ? ScrollDirection.Up : ScrollDirection.Down;
        }
    }

    /**
     * A view that already has a parent cannot be added again, so the header is detached first; -2
     * is WRAP_CONTENT height.
     */
    protected void addHeaderView(Context context) {
        final LayoutParams lp = new LayoutParams(-1, -2);
        // Add Loading View at the Start
        if (headerLayout != null) {
            if (this == headerLayout.getParent()) {
                removeView(headerLayout);
            }
            addView(headerLayout, 0, lp);
        }
    }

    protected void addContentView(Context context, View newChild) {
        addView(refreshableView, new LayoutParams(-1, -1));
    }

    /**
     * REFRESHING holds the header fully open at -headerHeight. NONE animates back to 0 while
     * touchState is Intercept, so onTouch swallows every event until the scroll ends. The end
     * callback then clears the margin and scroll and sets Reset, so the next move restarts the
     * content's gesture. pullState is stored after the animation has started.
     */
    protected void setPullState(PullState state) {
        if (state == PullState.REFRESHING) {
            smoothScrollTo(-headerHeight, null);
        } else if (state == PullState.NONE) {
            smoothScrollTo(0, new ScrollEndListener() {
                @Override
                public void onScrollEnd() {
                    setHeaderBottomMargin(0);
                    scrollTo(0, 0);
                    touchState = TouchState.Reset;
                }
            });
            touchState = TouchState.Intercept;
            disableContentFocus();
        }

        pullState = state;
    }

    protected void onStateChanged(PullState state, boolean callFromWrapper) {

    }

    /**
     * With animateScroll false the duration is 0, so SmoothScroller jumps straight to
     * -headerHeight. The scroll begun inside startRefresh is cancelled and replaced by this one.
     */
    void startRefreshDelayed(final boolean animateScroll, long delayMillis) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                int smoothScrollDuration = animateScroll ? duration : 0;
                startRefresh();
                Logger.debug("duration:" + smoothScrollDuration);
                smoothScrollTo(-headerHeight, smoothScrollDuration, 0, null);
            }

        }, delayMillis);
    }

    /**
     * A positive y is a downward drag and reveals more header by moving scrollY further negative.
     * An upward drag that would reach or pass 0 snaps to 0 instead, so the content never shifts
     * below the top: scrollY -10 with y -15 gives 5, which becomes 0.
     */
    protected void pullBy(int y) {
        int scrollYValue = getScrollYValue();
        if (y < 0 && scrollYValue - y >= 0) {
            scrollToOffset(0, 0);
        } else {
            scrollByOffset(0, -y);
            updatePullProgress();
            if (!isRefreshing()) {
                pullState = PullState.PULLING;
                headerLayout.setState(PullState.PULLING);
            }
        }
    }

    protected PullToRefreshHeader createHeaderLayout(Context context, AttributeSet attrs) {
        return new PullToRefreshHeader(context);
    }

    /**
     * Clears pressed and focus state on the content so that a dragged row does not stay
     * highlighted.
     */
    protected void disableContentFocus() {
        refreshableView.setFocusable(false);
        refreshableView.setPressed(false);
        refreshableView.setFocusableInTouchMode(false);
    }

    boolean isPullRefreshAvailable() {
        return pullRefreshEnabled && headerLayout != null;
    }

    /**
     * The header keeps its refreshing look for one full scroll duration while it returns, and is
     * only then set back to NONE.
     */
    void finishRefreshing() {
        pullState = PullState.NONE;
        onStateChanged(pullState, true);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                headerLayout.setState(PullState.NONE);
            }

        }, getSmoothScrollDuration());

        setPullState(PullState.NONE);
    }

    boolean isRefreshing() {
        return pullState == PullState.REFRESHING;
    }

    PullToRefreshHeader getHeaderLoadingLayout() {
        return headerLayout;
    }

    public LoadState getPullDownLoadState() {
        return pullDownLoadState;
    }

    View getRefreshableView() {
        return refreshableView;
    }

    protected long getSmoothScrollDuration() {
        return duration;
    }

    /**
     * Cancels any scroll in progress and, unless already refreshing, enters REFRESHING, notifies
     * subclasses and opens the header. After one scroll duration, the refresh ends at once if the
     * listener reports no more data.
     */
    protected void startRefresh() {
        if (null != scroller) {
            scroller.cancel();
        }
        Logger.debug("mPullDownState:" + pullState);

        if (!isRefreshing()) {
            pullState = PullState.REFRESHING;
            onStateChanged(pullState, true);
            if (null != headerLayout) {
                headerLayout.setState(PullState.REFRESHING);
            }
            setPullState(pullState);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != pullDownLoadListener && !pullDownLoadListener.hasMore()) {
                        finishRefreshing();
                    }
                }

            }, getSmoothScrollDuration());

        }
    }

    /**
     * A non-DOWN event counts as a pull when the header is already partly shown, or when the
     * content is ready to pull and the finger moves down. Taking over cancels a running scroller
     * so that the drag controls the position.
     */
    private boolean shouldHandlePull(MotionEvent event) {
        boolean shoulHandle = false;
        boolean isPullAvailable = isPullRefreshAvailable();
        if (!isPullAvailable) {
            // When pulling is unavailable, the gesture stops being treated as a pull.
            pullHandled = false;
        } else if (event.getAction() != MotionEvent.ACTION_DOWN
                && (getScrollY() < 0 || (isReadyToPull() && getScrollDirection(event) == ScrollDirection.Down))) {
            shoulHandle = true;
            if (scroller != null && scroller.running) {
                scroller.cancel();
            }
        }

        return shoulHandle;
    }

    /**
     * Returning true consumes the event, so the content view's own touch handling does not receive
     * it.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        if (!isPullRefreshAvailable()) {
            return handled;
        }

        // After a return animation, the first move is turned into a DOWN so the content begins a
        // fresh gesture from the current finger position.
        if (touchState == TouchState.Reset && event.getAction() == MotionEvent.ACTION_MOVE) {
            event.setAction(MotionEvent.ACTION_DOWN);
            onTouchReset();
            touchMoved = true;
        } else if (touchState == TouchState.Reset && event.getAction() == MotionEvent.ACTION_DOWN) {
            touchState = TouchState.None;
        } else if (touchState == TouchState.Intercept) {
            return true;
        }

        if (pullState == PullState.NONE && null != scroller && scroller.running) {// 如果目前是正在弹回过程中,事件不消费
            return handled;
        } else if (event.getAction() != MotionEvent.ACTION_DOWN && downY != -1) {
            if (pullHandled || Math.abs(event.getY() - downY) >= ViewConfiguration.get(getContext())
                    .getScaledTouchSlop()) {
                boolean shouldHandle = shouldHandlePull(event);
                // A pull that ends within the same gesture, for example when the header is pushed
                // fully back, hands over to the content by rewriting this event as a DOWN.
                if (pullHandled && !shouldHandle) {
                    event.setAction(MotionEvent.ACTION_DOWN);
                    onTouchReset();
                }
                pullHandled = shouldHandle;
                if (shouldHandle) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            ScrollDirection scrollDirection = getScrollDirection(event);
                            if (scrollDirection != ScrollDirection.Stable) {
                                int distance = (int) (event.getY() - lastY);
                                // Resistance applies when dragging down, and when dragging up with
                                // the header fully shown. An upward drag over a partly shown
                                // header moves 1:1: with headerHeight 180 and scrollY -100, 30 px
                                // up scrolls 30 px.
                                if (scrollDirection != ScrollDirection.Up || Math.abs(getScrollYValue()) >= headerHeight) {
                                    distance = (int) (distance / pullResistance);
                                }
                                int pulled = Math.max(0, distance - getScrollY());
                                int overPull = Math.max(0, pulled - headerHeight);
                                if (overPull > headerHeight / 2) {
                                    int dampedDistance = (pulled - headerHeight * 3 / 2) / 2 + headerHeight / 2;
                                }
                                pullBy(distance);
                                disableContentFocus();
                                touchMoved = true;
                            }
                            break;
                        default:
                            break;
                    }
                    handled = true;
                }
            }
        } else {
            // Reached for a DOWN, or for any event before a down position is known.
            if (touchState != TouchState.Reset) {
                touchMoved = false;
                onTouchDown();
            }
            // The first DOWN of a gesture is recorded and consumed, and it marks the gesture as a
            // pull so that its moves skip the slop check.
            if (downY == -1) {
                pullHandled = true;
                downY = event.getY();
                handled = true;
            } else {
                downY = event.getY();
            }
        }

        // On release, a pull beyond headerHeight starts a refresh; a refreshing header pulled past
        // headerHeight springs back to -headerHeight; anything else returns to 0. Nothing moves
        // while isReadyToPull is false.
        if ((event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
            if (isReadyToPull()) {
                int cur = Math.abs(getScrollYValue());
                if (pullState == PullState.PULLING && cur > headerHeight) {
                    startRefresh();
                } else if (pullState == PullState.REFRESHING) {
                    if (pullState == PullState.REFRESHING && cur > headerHeight) {
                        setPullState(pullState);
                    }
                } else {
                    setPullState(PullState.NONE);
                }
            }
            pullHandled = false;
            // Clears pressed and focus state on the content again 200 ms after release.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    disableContentFocus();
                }
            }, 200);

            // Release is consumed only when this gesture moved the layout, so a plain tap still
            // reaches the content.
            handled = touchMoved;
            downY = -1;
        }

        // Stored after every event as the reference for the next direction check.
        lastY = event.getY();
        if (touchState == TouchState.Reset) {
            touchState = TouchState.None;
        }
        return handled;
    }

    public void setPullDownLoadListener(MoreDataChecker listener) {
        pullDownLoadListener = listener;
    }

    /**
     * LOADING starts an animated refresh unless one is already running; any other state ends the
     * refresh unless the layout is already idle. The state is stored either way.
     */
    public void setPullDownLoadState(LoadState state) {
        if (state == LoadState.LOADING) {
            if (pullState != PullState.REFRESHING) {
                startRefreshDelayed(true, 0);
            }
        } else {
            if (pullState != PullState.NONE) {
                finishRefreshing();
            }
        }
        pullDownLoadState = state;
    }

    void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

}
