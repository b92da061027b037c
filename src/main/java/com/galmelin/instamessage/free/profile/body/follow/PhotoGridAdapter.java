package com.galmelin.instamessage.free.profile.body.follow;

import android.widget.RelativeLayout;

/**
 * Grid whose cell view class comes from the owning panel, so each card subclass picks its own item
 * type.
 */
class PhotoGridAdapter extends ProfileGrid {
    final InstagramCardPanel owner;

    PhotoGridAdapter(InstagramCardPanel owner, RelativeLayout contentR, int maxRow, int columnCount, int imageW, int imageH, int vSpace, int hSpace, int rowCount) {
        super(contentR, maxRow, columnCount, imageW, imageH, vSpace, hSpace, rowCount);
        this.owner = owner;
    }

    @Override
    protected Class getViewClass(int index) {
        return this.owner.getItemClass(index);
    }
}
