/*
 * Vertical layout holding a row of page-indicator dots above a ViewPager of emoticon pages. bind
 * stores the adapter, grid config and cell class, counts the pages, builds the dots and creates
 * the ViewPager with an EmoticonPagerAdapter that reads pageCount, cellCache and createCell from
 * this view. Page changes pass through an internal listener that repaints the dots before
 * forwarding to the listener given to setOnPageChangeListener. Data changes in the emoticon
 * adapter recount the pages and rebuild the dots.
 */
package com.tormerio.emoticon.keyboard.pager;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tormerio.util.Logger;
import com.tormerio.emoticon.EmoticonUtils;
import com.tormerio.emoticon.keyboard.EmoticonAdapter;
import com.tormerio.emoticon.view.group.GroupConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class EmoticonPageView extends LinearLayout {

  /**
   * Package-private fields here are read directly by EmoticonPagerAdapter.
   */
  EmoticonPagerAdapter pagerAdapter;
  ViewPager viewPager;

  int pageCount;
  private int selectedIndex;
  /**
   * Page cells keyed by pager position, filled by EmoticonPagerAdapter and read by getCurrentCell.
   */
  final SparseArray cellCache = new SparseArray();
  private LinearLayout pageControlLayout;
  /**
   * Per-page dot drawables; setPageControlImage falls back to normalDot or selectedDot when a page
   * has no entry.
   */
  private final HashMap normalDots = new HashMap();
  private final HashMap selectedDots = new HashMap();
  private Drawable normalDot;
  private Drawable selectedDot;

  EmoticonAdapter dataAdapter;
  protected Context context;

  GroupConfig pageConfig;

  private ArrayList dotViews = new ArrayList();

  private Class cellClass;
  PageControlClickListener pageControlClickListener;
  ViewPager.OnPageChangeListener pageChangeListener;

  public EmoticonPageView(Context context) {
    super(context);
    this.context = context;
  }

  /**
   * Creates cellClass reflectively and returns null when cellClass is unset or creation throws.
   */
  protected EmoticonPage createCell(int pageIndex) {
    EmoticonPage cell = null;
    if (cellClass != null) {
      try {
        cell = (EmoticonPage) cellClass.newInstance();
        cell.init(context, pageConfig, dataAdapter);
      } catch (Exception localException) {
      }
    }

    return cell;
  }

  /**
   * Must run after dataAdapter and pageConfig are set, since the page count comes from them; the
   * dots are recreated, so click handlers from setPageControlClickable have to be set again.
   */
  final void rebuildPageControl() {
    pageCount = getPagesCount();
    pageControlLayout.removeAllViews();
    dotViews.clear();
    for (int i = 0; i < pageCount; i++) {

      ImageView dot = new ImageView(getContext());
      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);

      dot.setImageDrawable(i == selectedIndex ? selectedDot : normalDot);
      pageControlLayout.addView(dot, layoutParams);
      dotViews.add(dot);
      // Resets each page's stored drawables to the defaults, so per-page drawables set earlier do
      // not survive a rebuild.
      setPageDrawables(i, normalDot, selectedDot);
    }
  }

  /**
   * Only the old and new dots are repainted; setPageControlImage reads selectedIndex, so it is
   * updated before both calls.
   */
  final void selectPage(int newSelectedIndex) {
    if (selectedIndex != newSelectedIndex) {
      int oldSelectedIndex = selectedIndex;
      selectedIndex = newSelectedIndex;
      setPageControlImage(oldSelectedIndex);
      setPageControlImage(newSelectedIndex);
    }
  }

  private int getPagesCount() {
    int dataCount = dataAdapter.getCount();
    int pageItemCount = this.pageConfig.getPageRow() * this.pageConfig.getPageColumn();
    if (this.pageConfig.isDeleteButton()) {
      pageItemCount--;
    }
    // Example: 3 rows by 7 columns with a delete button hold 20 items, so 41 items give ceil(2.05)
    // = 3 pages and 0 items give 0 pages.
    int pageCount = (int) Math.ceil(dataCount / (float) pageItemCount);
    return pageCount;
  }

  private void setPageControlImage(int pageIndex) {
    Drawable drawable;
    if (pageIndex == selectedIndex) {
      drawable = ((Drawable) selectedDots.get(pageIndex));
      if (drawable == null) {
        drawable = selectedDot;
      }
    } else {
      drawable = ((Drawable) normalDots.get(pageIndex));
      if (drawable == null) {
        drawable = normalDot;
      }
    }

    // pageIndex must be below the number of dots built by rebuildPageControl, or get throws.
    ImageView imageView = (ImageView) dotViews.get(pageIndex);
    imageView.setImageDrawable(drawable);
  }

  public void setPageDrawables(int pageIndex, Drawable normal, Drawable selected) {
    normalDots.put(pageIndex, normal);
    selectedDots.put(pageIndex, selected);
    setPageControlImage(pageIndex);
  }

  public void bind(EmoticonAdapter adapter, int currentIndex, Class cellClass, GroupConfig pageConfig) {
    // Set before rebuildPageControl so the matching dot is drawn selected.
    selectedIndex = currentIndex;
    this.cellClass = cellClass;
    dataAdapter = adapter;
    this.pageConfig = pageConfig;

    if (normalDot == null) {
      this.normalDot = EmoticonUtils.getNormalDotDrawable(context);
    }

    if (selectedDot == null) {
      this.selectedDot = EmoticonUtils.getSelectedDotDrawable(context);
    }

    // Clears earlier children so calling bind again replaces the dots and the pager.
    removeAllViews();
    setOrientation(VERTICAL);
    setGravity(17);

    pageControlLayout = new LinearLayout(getContext());
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, EmoticonUtils.dpToPx(context, 12));
    layoutParams.setMargins(0, EmoticonUtils.dpToPx(context, 10), 0, 0);
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    pageControlLayout.setLayoutParams(layoutParams);
    rebuildPageControl();

    pagerAdapter = new EmoticonPagerAdapter(this);
    // Pages are recounted before notifying, because pagerAdapter.getCount returns pageCount.
    adapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        rebuildPageControl();
        pagerAdapter.notifyDataSetChanged();
        Logger.log("this.adapter:" + pagerAdapter.getCount());
      }

      @Override
      public void onInvalidated() {
        super.onInvalidated();
      }
    });

    viewPager = new ViewPager(getContext());
    viewPager.setAdapter(pagerAdapter);
    // Runs before the listener below is attached, so the initial page reaches neither selectPage
    // nor pageChangeListener; selectedIndex was already set above.
    viewPager.setCurrentItem(currentIndex);
    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null) {
          pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
      }

      @Override
      public void onPageSelected(int position) {
        // Repaints the dots first, then forwards to the external listener.
        selectPage(position);
        if (pageChangeListener != null) {
          pageChangeListener.onPageSelected(position);
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
          pageChangeListener.onPageScrollStateChanged(state);
        }
      }
    });

    addView(pageControlLayout);
    addView(viewPager);
  }


  public EmoticonPage getCurrentCell() {
    // Returns null when the current page has not been instantiated.
    return (EmoticonPage) cellCache.get(viewPager.getCurrentItem());

  }

  public int getCurrentItemIndex() {
    return viewPager.getCurrentItem();
  }

  public void setCurrentItem(int Index) {
    // Out-of-range indexes are ignored.
    if (Index >= 0 && Index < pageCount) {
      viewPager.setCurrentItem(Index);
    }

  }

  public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
    this.pageChangeListener = pageChangeListener;
  }

  public void setOnPageControlClickListenner(PageControlClickListener pageControlClickListener) {
    this.pageControlClickListener = pageControlClickListener;
  }

  public void setPageControlClickable(boolean clickable) {
    for (int i = 0; i < dotViews.size(); i++) {
      final int index = i;
      ImageView imageView = (ImageView) dotViews.get(i);
      imageView.setClickable(clickable);
      if (clickable) {
        imageView.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Moving the pager fires onPageSelected, which repaints the dots.
            viewPager.setCurrentItem(index);
            if (pageControlClickListener != null) {
              pageControlClickListener.onPageControlClick(index);
            }

          }
        });
      } else {
        imageView.setOnClickListener(null);
      }

    }
  }

  public void setPageControlVisable(boolean visiable) {
    if (visiable) {
      pageControlLayout.setVisibility(View.VISIBLE);
    } else {
      pageControlLayout.setVisibility(GONE);
    }
  }


}
