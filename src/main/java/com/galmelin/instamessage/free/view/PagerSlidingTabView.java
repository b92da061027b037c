/*
 * setViewPager must be called first: it builds the tabs and puts a PageListener on the pager in
 * place of any listener the pager had, so other code hears page changes only through
 * setOnPageChangeListener. From then on the pager drives the view. Each scroll callback records
 * the page and fraction, scrolls the tab row and invalidates, and onDraw turns those two values
 * into the indicator's position. Style setters store fields and reapply them to the existing tabs,
 * but setShouldExpand rebuilds the tabs, because a tab's width is fixed when it is added.
 * notifyDataSetChanged also needs the pager set, and should be called after the adapter's count or
 * titles change.
 */
package com.galmelin.instamessage.free.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of text tabs above a ViewPager, one per page (titles from the adapter's getPageTitle), with
 * an indicator bar under the current tab that follows the pager while it scrolls. Tapping a tab
 * selects its page. Page changes are passed on to the listener set with setOnPageChangeListener.
 */
public class PagerSlidingTabView extends HorizontalScrollView {

    /**
     * Sole child of the scroll view; tabs are added in page order, so child i is the tab of page
     * i, which scrollToChild, onDraw and PageListener rely on.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private int tabCount;
    /**
     * Page at the left of the pager's current scroll, and how far (from 0 toward 1) it has moved
     * toward the next page; PageListener writes both and onDraw reads them.
     */
    private int currentPosition;
    private float currentPositionOffset;

    private int indicatorColor = 0xFF666666;
    private int indicatorHeight;
    private boolean allCaps = true;
    /**
     * Read only in addTab: true gives each tab zero width and weight 1 so the tabs share the row
     * equally, while false sizes each tab to its text.
     */
    private boolean shouldExpand;
    private Typeface tabTypeface;
    private int tabTypefaceStyle = Typeface.BOLD;
    private int tabTextColor = 0xFF666666;
    /**
     * Held in pixels (12sp converted at construction) and applied with COMPLEX_UNIT_PX, so the sp
     * scaling happens only once.
     */
    private int tabTextSize;
    private int tabPadding;

    public PagerSlidingTabView(Context context) {
        this(context, null);
    }

    public PagerSlidingTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stretches the tab row to at least the view's width, which weighted tabs need in order to
        // fill it.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; without this the indicator would never be drawn.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
        // At density 2.0, dp(8) is 16 px; dp truncates fractional pixels.
        indicatorHeight = dp(8);
        tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        tabPadding = dp(24);
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // notifyDataSetChanged reads the adapter right away, so a pager without one is rejected.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager.setOnPageChangeListener(new PageListener());
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        // Clearing first lets this run any number of times without duplicating tabs.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            // A null page title becomes an empty tab rather than failing on toString.
            addTab(i, title == null ? "" : title.toString());
        }
        currentPosition = pager.getCurrentItem();
        updateTabStyles();
    }

    private void addTab(final int position, String title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the index captured when the tab was built, so the tabs must be
                // rebuilt after the adapter changes to stay in step with the pages.
                pager.setCurrentItem(position);
            }
        });
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        LinearLayout.LayoutParams params = shouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        tabsContainer.addView(tab, position, params);
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View v = tabsContainer.getChildAt(i);
            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
                tab.setTypeface(tabTypeface, tabTypefaceStyle);
                tab.setTextColor(tabTextColor);
                tab.setAllCaps(allCaps);
            }
        }
    }

    private void scrollToChild(int position, int offset) {
        // Nothing to scroll to before tabs exist or when the position is past the last tab.
        if (tabCount == 0 || position >= tabsContainer.getChildCount()) {
            return;
        }
        // Puts the tab's left edge, pushed right by offset pixels, at the view's left edge;
        // HorizontalScrollView clamps the value to its scrollable range.
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        scrollTo(newScrollX, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skipped in the layout editor, with no tabs, or when the current page has no tab.
        if (isInEditMode() || tabCount == 0 || currentPosition >= tabsContainer.getChildCount()) {
            return;
        }
        final int height = getHeight();
        // The indicator sits under the current tab and slides toward the next one while the pager
        // is between pages.
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Blends the edges of the two tabs by the fraction. With the current tab at 0 to 100, the
        // next at 100 to 250 and offset 0.25: left = 0.25*100 + 0.75*0 = 25 and right = 0.25*250 +
        // 0.75*100 = 137.5. The last tab has no next tab, so the bar stays under it.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        indicatorPaint.setColor(indicatorColor);
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Called repeatedly during a drag or settle; invalidating each time keeps the
            // indicator moving with the pages.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            if (position < tabsContainer.getChildCount()) {
                // Scrolls the row in step with the pager: page 2 at fraction 0.5 with a 120 px tab
                // scrolls to that tab's left edge plus 60.
                scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
            }
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling ends, snaps the row to the selected tab's left edge, dropping any
            // leftover fraction.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setIndicatorHeight(int indicatorLineHeightPx) {
        this.indicatorHeight = indicatorLineHeightPx;
        invalidate();
    }

    public void setAllCaps(boolean textAllCaps) {
        this.allCaps = textAllCaps;
        updateTabStyles();
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        // Tab widths are set in addTab, so only a rebuild applies the new mode; before a pager is
        // set there are no tabs to rebuild.
        if (pager != null) {
            notifyDataSetChanged();
        }
        requestLayout();
    }

    public void setTypeface(Typeface typeface, int style) {
        this.tabTypeface = typeface;
        this.tabTypefaceStyle = style;
        updateTabStyles();
    }

    public void setTextColor(int textColor) {
        this.tabTextColor = textColor;
        updateTabStyles();
    }
}
