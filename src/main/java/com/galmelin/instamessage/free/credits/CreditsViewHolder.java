package com.galmelin.instamessage.free.credits;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Purchase For Credits Card View.
 */
class CreditsViewHolder {
    /**
     * Adapter
     */
    final CreditsAdapter adapter;
    /**
     * Position
     */
    int position;
    /**
     * Hot mark
     */
    ImageView hotMark;
    /**
     * Credits Icon -- Credits Drawable
     */
    ImageView icon;
    /**
     * Credits Number
     */
    TextView numberText;
    /**
     * Save Text View
     */
    TextView scaleText;
    /**
     * Price Text View
     */
    TextView priceText;
    /**
     * New badge
     */
    View newBadge;
    /**
     * Click area of the cell.
     */
    View freeMask;

    /**
     * position is overwritten by the adapter on every bind.
     */
    CreditsViewHolder(CreditsAdapter adapter) {
        this.adapter = adapter;
        position = 0;
    }

    /**
     * The badge shows only on row 0, even when asked to show elsewhere.
     */
    protected void setNewBadgeVisible(boolean isVisible) {
        newBadge.setVisibility(isVisible && position == 0 ? View.VISIBLE : View.GONE);
    }
}
