/*
 * Pager whose cells are built on the inherited panel: an info cell first, then input cells.
 */
package com.galmelin.instamessage.free.like;

import android.content.Context;
import android.util.AttributeSet;

import com.galmelin.instamessage.free.view.IMPageControlViewPager;
import com.eltevia.view.ViewWrapper;

public class LikePlusPageControlViewPager extends IMPageControlViewPager {
    public LikePlusPageControlViewPager(Context context) {
        super(context);
    }

    public LikePlusPageControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ViewWrapper createCell(int position) {
        // Position 0 is the info cell; every other position gets an input cell.
        if (position == 0) return new LikeInfoCell(panel);
        else return new LikeInputCell(panel);
    }
}
