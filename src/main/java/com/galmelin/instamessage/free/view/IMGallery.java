package com.galmelin.instamessage.free.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery the original-image viewer pages through; the popup sets its adapter, selection and
 * fling behaviour through Gallery's own members.
 */
public class IMGallery extends Gallery {

    public IMGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
