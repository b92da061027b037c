/*
 * A ViewPager whose page-change animation runs through a replacement scroller, so callers can
 * stretch or shrink its duration. Both constructors install that scroller right after the
 * superclass has built its own.
 */
package com.galmelin.instamessage.free.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

public class HSViewPager extends ViewPager{
    /**
     * Stays null if either reflective lookup in initScroller throws, since the exception is
     * swallowed.
     */
    private ScaledScroller scroller = null;

    public HSViewPager(Context context) {
        super(context);
        initScroller();
    }

    public HSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    // Replaces ViewPager's private scroller so the scroll duration can be scaled
    private void initScroller() {
        try {
            Field mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            // The static interpolator is read with a null target and handed to the replacement, so
            // it uses the stock pager's easing curve.
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);

            scroller = new ScaledScroller(getContext(),
                    (Interpolator) interpolatorField.get(null));
            mScrollerField.set(this, scroller);
        }
        catch (Exception e) {
        }
    }


    /**
     * Forwarded to the installed scroller; this needs initScroller to have succeeded, because
     * scroller is otherwise still null.
     */
    public void setScrollDurationFactor(double scrollFactor) {
        scroller.setScaleFactor(scrollFactor);
    }
}
