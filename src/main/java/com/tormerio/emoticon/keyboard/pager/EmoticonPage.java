/*
 * Builds one page of the emoticon grid as a vertical LinearLayout of rows, each row holding one
 * view per column taken from EmoticonAdapter. init must run first because it creates pageLayout;
 * loadPage then clears and refills that layout, and can be called again to redraw the same page.
 */
package com.tormerio.emoticon.keyboard.pager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.tormerio.emoticon.EmoticonUtils;
import com.tormerio.emoticon.keyboard.EmoticonAdapter;
import com.tormerio.emoticon.view.group.GroupConfig;

public class EmoticonPage {
  /**
   * Stays -1 until EmoticonPagerAdapter assigns the pager position.
   */
  public int pageIndex = -1;
  private LinearLayout pageLayout;
  private EmoticonAdapter dataAdapter;
  private Context context;
  private GroupConfig pageConfig;
  protected boolean enabled = true;

  private View createSpacer() {
    LinearLayout spacerLayout = new LinearLayout(pageLayout.getContext());
    // Zero height with weight 1 makes every spacer share the leftover vertical space equally,
    // while rows keep their wrapped height.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0F);
    layoutParams.setMargins(EmoticonUtils.dpToPx(context, 3), 0, EmoticonUtils.dpToPx(context, 3), 0);
    spacerLayout.setLayoutParams(layoutParams);

    return spacerLayout;
  }

  public View getView() {
    return this.pageLayout;
  }

  public void init(final Context context, GroupConfig pageConfig, EmoticonAdapter dataAdapter) {
    this.context = context;
    this.pageConfig = pageConfig;
    this.dataAdapter = dataAdapter;

    pageLayout = new LinearLayout(this.context);
    pageLayout.setOrientation(LinearLayout.VERTICAL);
  }

  public void loadPage(Object cellData) {
    pageLayout.removeAllViews();

    // cellData must be an Integer page number; any other type throws ClassCastException.
    int pageNumber = (Integer) cellData;

    int pageColumnCount = pageConfig.getPageColumn();
    int pageRowCount = pageConfig.getPageRow();
    int pageItemCount = pageColumnCount * pageRowCount;

    // The delete button takes the last slot, so each page shows one emoticon fewer.
    if (pageConfig.isDeleteButton()) {
      pageItemCount--;
    }

    for (int row = 0; row < pageRowCount; row++) {
      LinearLayout rowLayout = new LinearLayout(pageLayout.getContext());
      LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0F);
      rowLayoutParams.setMargins(EmoticonUtils.dpToPx(context, 3), 0, EmoticonUtils.dpToPx(context, 3), 0);
      rowLayout.setLayoutParams(rowLayoutParams);
      rowLayout.setGravity(Gravity.CENTER_VERTICAL);
      rowLayout.setOrientation(LinearLayout.HORIZONTAL);

      for (int column = 0; column < pageColumnCount; column++) {
        int cellIndex = row * pageColumnCount + column;
        View cellView;
        if (pageConfig.isDeleteButton() && cellIndex == pageItemCount) {
          cellView = this.dataAdapter.createDeleteButton();
        } else {
          // Example: 3 rows by 7 columns with a delete button gives 20 emoticons per page; on page
          // 2, cell 5 maps to adapter position 45, and cell 20 is the delete button.
          cellView = this.dataAdapter.getView(pageNumber * pageItemCount + cellIndex, new View(context), null);
        }
        rowLayout.addView(cellView);
      }

      // A spacer precedes each row and one more follows the last, so R rows get R+1 spacers.
      this.pageLayout.addView(createSpacer());
      this.pageLayout.addView(rowLayout);
    }

    this.pageLayout.addView(createSpacer());
  }
}
