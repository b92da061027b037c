/*
 * Supplies the ViewPager of an EmoticonPageView with page views, reusing EmoticonPage cells cached
 * in the view's cellCache by position. For each instantiated position it registers an observer on
 * the emoticon adapter that reloads that page, and destroyItem unregisters it, so only live pages
 * react to data changes.
 */
package com.tormerio.emoticon.keyboard.pager;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

class EmoticonPagerAdapter extends PagerAdapter {
  final EmoticonPageView pageView;
  private final SparseArray<DataSetObserver> observers = new SparseArray<DataSetObserver>();

  EmoticonPagerAdapter(EmoticonPageView pageView) {
    this.pageView = pageView;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
    // Observers are keyed by position, so the one registered in instantiateItem is the one removed
    // here.
    DataSetObserver observer = this.observers.get(position);
    if (observer != null) {
      this.pageView.dataAdapter.unregisterDataSetObserver(observer);
      this.observers.remove(position);
    }
  }

  @Override
  public int getCount() {
    // Read from pageCount, which rebuildPageControl updates before notifyDataSetChanged is called.
    return this.pageView.pageCount;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    EmoticonPage cell = (EmoticonPage) this.pageView.cellCache.get(position);
    if (cell == null) {
      cell = this.pageView.createCell(position);
      if (cell != null) {
        cell.pageIndex = position;
        cell.init(this.pageView.context, this.pageView.pageConfig, this.pageView.dataAdapter);
        cell.loadPage(Integer.valueOf(position));
        this.pageView.cellCache.put(position, cell);
      }
    } else {
      // A cached cell is reloaded, since its data may have changed while it was off screen.
      cell.loadPage(Integer.valueOf(position));
    }

    final int index = position;
    final EmoticonPage page = cell;
    DataSetObserver observer = new DataSetObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        page.loadPage(Integer.valueOf(index));
      }

      @Override
      public void onInvalidated() {
        super.onInvalidated();
        page.loadPage(Integer.valueOf(index));
      }
    };
    this.pageView.dataAdapter.registerDataSetObserver(observer);
    this.observers.put(position, observer);

    ((ViewPager) container).addView(cell.getView(), 0);
    // The page view itself is the key, so isViewFromObject compares by identity.
    return cell.getView();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }
}
