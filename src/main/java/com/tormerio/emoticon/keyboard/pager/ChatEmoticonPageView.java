/*
 * Pager view that builds plain EmoticonPage cells and remembers, for each emoticon group, which
 * page was last selected. bindWithClickListener binds through EmoticonPageView.bind, then installs
 * a listener that saves each newly selected page index together with the group index through
 * EmoticonManager.
 */
package com.tormerio.emoticon.keyboard.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;

import com.tormerio.emoticon.EmoticonManager;
import com.tormerio.emoticon.keyboard.EmoticonAdapter;
import com.tormerio.emoticon.view.group.GroupConfig;

public class ChatEmoticonPageView extends EmoticonPageView {
  public ChatEmoticonPageView(Context context) {
    super(context);
  }

  @Override
  protected EmoticonPage createCell(int pageIndex) {
    // Returned without init; EmoticonPagerAdapter.instantiateItem calls init on it before
    // loadPage.
    EmoticonPage cell = new EmoticonPage();
    return cell;
  }

  public void bindWithClickListener(EmoticonAdapter adapter, int currentIndex, Class cellClass, final GroupConfig pageConfig) {
    super.bind(adapter, currentIndex, cellClass, pageConfig);

    setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageSelected(int arg0) {
        EmoticonManager.getInstance().savePageIndexes(context, pageConfig.getGroupIndex(), arg0);
      }

      @Override
      public void onPageScrollStateChanged(int arg0) {
      }
    });
  }
}
