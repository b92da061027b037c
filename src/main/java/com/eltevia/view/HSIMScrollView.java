package com.eltevia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll change (new x, y, old x, y) to a BoundsListener.
 */
public class HSIMScrollView extends ScrollView {

    private BoundsListener scrollListener;

    public HSIMScrollView(Context context) {
        super(context);
    }

    public HSIMScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(BoundsListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onBoundsChanged(l, t, oldl, oldt);
        }
    }
}
