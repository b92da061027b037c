/*
 * A horizontal pager paired with a row of page-indicator images, one per item and only when there
 * are at least two items. init must be called before anything else: it inflates the layout, builds
 * the indicators, attaches an IMPageAdapter built from this view, and wires a page-change listener
 * that moves the highlighted indicator and then forwards each event to an optional outside
 * listener. Cells are created by reflection from a supplied class; the cell cache is read by
 * position in getCurrentCell and torn down in release. Each indicator image comes from a per-index
 * override when one is set, else from the two default resources.
 */
package com.galmelin.instamessage.free.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.tormerio.util.Logger;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.util.CommonUtils;
import com.eltevia.util.RepeatTimer;
import com.eltevia.view.ViewWrapper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class IMPageControlViewPager extends LinearLayout {

    protected Panel panel;

    ViewPager viewPager;
    LinearLayout pageControlLayout;
    /**
     * Only the size of this list is read here, to count indicators and to bound setCurrentItem.
     */
    ArrayList items;
    private Class cellClass;

    /**
     * Indicator images in item order; the list stays empty when there are fewer than two items.
     */
    ArrayList imageViews;

    /**
     * Pending one-shot layout pass from layoutPageControl, which release stops.
     */
    private RepeatTimer scheduledTask;
    ViewPager.OnPageChangeListener onPageChangeListener;
    OnPositionSelectedListener onPageControlClickListener;

    /**
     * Highlighted indicator, seeded by init and then moved by onPageSelected.
     */
    private int selectedIndex;
    private int unselectedImageRes;
    private int selectedImageRes;
    /**
     * Cells keyed by page position. getCurrentCell looks up the current item here, and release
     * frees and clears them.
     */
    final SparseArray cells = new SparseArray();
    /**
     * Per-index image overrides from setPageImages. A missing key reads as -1 and falls back to
     * the default resources.
     */
    private final SparseIntArray unselectedImageResMap = new SparseIntArray();
    private final SparseIntArray selectedImageResMap = new SparseIntArray();
    private IMPageAdapter adapter;

    public IMPageControlViewPager(Context context) {
        super(context);
        imageViews = new ArrayList();
    }

    public IMPageControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageViews = new ArrayList();
    }

    /**
     * Repaints only the two indicators whose state changes, and nothing when the page is
     * unchanged. The field is assigned before the repaints because setPageControlImage compares
     * against it. For example, moving from 1 to 3 paints index 1 unselected and index 3 selected.
     */
    final void updateSelection(int newSelectedIndex) {
        if (selectedIndex != newSelectedIndex) {
            int lastSelectedIndex = selectedIndex;
            selectedIndex = newSelectedIndex;

            // update image for lastSelectedIndex and selectedIndex
            setPageControlImage(lastSelectedIndex);
            setPageControlImage(selectedIndex);
        }
    }

    /**
     * Chooses the selected or unselected resource by comparing index with selectedIndex,
     * preferring an override from the matching map; any negative stored value counts as no
     * override.
     */
    private void setPageControlImage(int index) {
        int imageRes = -1;
        if (index == selectedIndex) {
            imageRes = selectedImageResMap.get(index, -1);
            if (imageRes < 0) {
                imageRes = selectedImageRes;
            }
        } else {
            imageRes = unselectedImageResMap.get(index, -1);
            if (imageRes < 0) {
                imageRes = unselectedImageRes;
            }
        }
        ((ImageView) imageViews.get(index)).setImageResource(imageRes);
    }

    /**
     * Instantiates cellClass through its public constructor that takes a Panel. If that fails, it
     * reports in debug and falls back to a plain ViewWrapper. With no cellClass it returns null.
     */
    protected ViewWrapper createCell(int position) {
       ViewWrapper cell = null;
        if (cellClass != null) {
            try {
                Constructor constructor = cellClass.getConstructor(Panel.class);
                cell = (ViewWrapper) constructor.newInstance(panel);
            } catch (Exception e) {
                CommonUtils.assertDebug("Can't create constructor " + cellClass.toString() + "(Panel panel)");
                cell = new ViewWrapper(panel);
            }
        }
        return cell;
    }

    /**
     * Needs init to have run, and the indicator row's parent must be a RelativeLayout for this
     * cast to hold. The method sets the vertical margins, then hides the row until a one-shot task
     * spreads the images evenly across the display width and shows the row again. Image widths are
     * read inside the task rather than here; before layout, a View reports a width of 0.
     */
    public void layoutPageControl(int paddingTop, int paddingBottom) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageControlLayout.getLayoutParams();
        lp.topMargin = paddingTop;
        lp.bottomMargin = paddingBottom;
        pageControlLayout.setLayoutParams(lp);

        pageControlLayout.setVisibility(View.INVISIBLE);
        scheduledTask = RepeatTimer.scheduleOnce(new Runnable() {
            @Override
            public void run() {
                if (imageViews.size() > 0) {
                    int width = PanelActivity.getDisplayMetrics().widthPixels;
                    int spacing = width / imageViews.size();

                    for (ImageView iv : (ArrayList<ImageView>) imageViews) {
                        LinearLayout.LayoutParams ilp = (LinearLayout.LayoutParams) iv.getLayoutParams();
                        // Centres each image in an equal slot. For example, a width of 1080 with 4
                        // images gives 270 px slots, so a 30 px image gets 120 px on each side.
                        ilp.leftMargin = (spacing - iv.getWidth()) / 2;
                        ilp.rightMargin = ilp.leftMargin;
                        iv.setLayoutParams(ilp);
                    }
                }

                pageControlLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fixed-gap alternative to layoutPageControl, applied at once without hiding the row. Each
     * image gets half the gap on both sides, so neighbours sit spacing apart; an odd spacing loses
     * one pixel to integer division.
     */
    public void setItemSpacing(int spacing, int paddingTop, int paddingBottom) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageControlLayout.getLayoutParams();
        lp.topMargin = paddingTop;
        lp.bottomMargin = paddingBottom;
        pageControlLayout.setLayoutParams(lp);

        for (ImageView iv : (ArrayList<ImageView>) imageViews) {
            LinearLayout.LayoutParams ilp = (LinearLayout.LayoutParams) iv.getLayoutParams();
            ilp.leftMargin = spacing / 2;
            ilp.rightMargin = spacing / 2;
            iv.setLayoutParams(ilp);
        }
    }

    /**
     * The index argument is both the first page shown and the first highlighted indicator. The
     * inflated layout must contain the viewpager and pagecontrol ids.
     */
    public void init(Panel panel, ArrayList items, int index, Class cellClass, int unselectedImageRes, int selectedImageRes) {
        this.panel = panel;
        this.items = items;
        this.selectedIndex = index;
        this.cellClass = cellClass;
        this.unselectedImageRes = unselectedImageRes;
        this.selectedImageRes = selectedImageRes;

        LayoutInflater.from(getContext()).inflate(R.layout.pagecontrolviewpager, this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageControlLayout = (LinearLayout) findViewById(R.id.pagecontrol);

        // A single page gets no indicator row, which leaves imageViews empty.
        if (items.size() > 1) {
            for (int i = 0; i < items.size(); i++) {
                ImageView iv = new ImageView(getContext());
                LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                iv.setImageResource(i == selectedIndex ? selectedImageRes : unselectedImageRes);
                pageControlLayout.addView(iv, ilp);
                imageViews.add(iv);
            }
        }
        adapter = new IMPageAdapter(this);
        viewPager.setAdapter(adapter);
        // This runs after setAdapter so the pager has pages to move to. The listener is attached
        // afterwards, so this first move is not forwarded.
        viewPager.setCurrentItem(index);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.log("position=" + position);
                // The indicator is moved first; the event is then passed on only when an outside
                // listener is set.
                updateSelection(position);
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Logger.log("position=" + position + " positionOffset= positionOffsetPixels=" + positionOffsetPixels);
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.log("state=" + state);
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    /**
     * Stores both overrides for one page and repaints it at once. The index must fall within
     * imageViews, so init must have run with at least two items.
     */
    public void setPageImages(int index, int unselectedImageRes, int selectedImageRes) {
        unselectedImageResMap.put(index, unselectedImageRes);
        selectedImageResMap.put(index, selectedImageRes);
        setPageControlImage(index);
    }

    /**
     * Cancels a pending layout pass, detaches the pager's child views, then releases each cached
     * cell and empties the cache, so getCurrentCell returns null afterwards.
     */
    public void release() {
        if (scheduledTask != null) {
            scheduledTask.stop();
            scheduledTask = null;
        }

        viewPager.removeAllViews();
        for (int i = 0; i < cells.size(); ++i) {
            ViewWrapper cell = (ViewWrapper) cells.get(cells.keyAt(i));
            if (cell != null) {
                cell.release();
            }
        }
        cells.clear();
    }

    public ViewWrapper getCurrentCell() {
        // Null when no cell is cached at the current position.
        return (ViewWrapper) cells.get(viewPager.getCurrentItem());
    }

    public int getCurrentItemIndex() {
        return viewPager.getCurrentItem();
    }

    public int getItemSize() {
        return items.size();
    }

    /**
     * Out-of-range indices are ignored without notice.
     */
    public void setCurrentItem(int index) {
        if (index >= 0 && index < getItemSize()) {
            viewPager.setCurrentItem(index);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener opcl) {
        this.onPageChangeListener = opcl;
    }

    public void setOnPageControlClickListenner(OnPositionSelectedListener opccl) {
        this.onPageControlClickListener = opccl;
    }

    /**
     * Each click handler captures its own index through a final copy of the loop variable.
     * onPageControlClickListener must be set before a click arrives, since it is called directly.
     */
    public void setPageControlClickable(boolean clickable) {
        for (int i = 0; i < imageViews.size(); i++) {
            ImageView iv = (ImageView) imageViews.get(i);
            iv.setClickable(clickable);

            if (clickable) {
                final int index = i;
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPageControlClickListener.onPositionSelected(index);
                    }
                });
            } else {
                iv.setOnClickListener(null);
            }
        }
    }
}
