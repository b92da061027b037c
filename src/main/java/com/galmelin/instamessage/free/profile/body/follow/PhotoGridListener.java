/*
 * Links the photo popup back to the eight-cell grid. It scrolls the profile so the selected item's
 * cell is fully visible, sets a cell's visibility from its play state, and reports a cell's
 * on-screen rect. Every index above 7 is clamped to 7, the last cell, because the popup can page
 * through more media than the grid holds.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import android.graphics.Rect;
import android.view.View;

import com.galmelin.instamessage.free.photoview.PhotoPagerListener;
import com.tormerio.util.Logger;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.view.ViewWrapper;

class PhotoGridListener implements PhotoPagerListener {
    final InstagramPhotosPanel owner;

    PhotoGridListener(InstagramPhotosPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(int index) {
        Logger.log("scrollTo");
        if(index > 7) {
            index = 7;
        }

        View itemView = this.owner.photoGrid.getItem(index).getView();
        if(itemView != null) {
            Rect viewR = new Rect();
            itemView.getGlobalVisibleRect(viewR);
            // The second call's result is kept: false means the item is not on screen at all,
            // which is handled by the root view check below.
            boolean rootViewR = itemView.getGlobalVisibleRect(viewR);
            Rect viewContent = new Rect();
            this.owner.photoGrid.getRootView().getGlobalVisibleRect(viewContent);
            // Scroll so that a partly hidden item becomes fully visible
            if(viewR != null && viewR.height() < itemView.getHeight()) {
                float distance = (float)PanelActivity.getDisplayMetrics().heightPixels;
                int offset = PanelActivity.dpToPx(2.0F);
                // The side of the screen picks the sign. For example, an item 300 tall showing 120
                // px with its top at 100 on a 1920 px screen gives 100 < 960, so the event carries
                // 120 - 300 - offset, which is -180 minus 2dp.
                if((float)viewR.top < distance / 2.0F) {
                    this.owner.sendEvent("PROFILE_EVENT_SMOOTH_SCROLL", Integer.valueOf(viewR.height() - itemView.getHeight() - offset));
                } else {
                    this.owner.sendEvent("PROFILE_EVENT_SMOOTH_SCROLL", Integer.valueOf(itemView.getHeight() - viewR.height() + offset));
                }
            }

            // When the item is not visible at all, the grid root's clipped height is used instead,
            // with the same half-screen rule applied to the root's visible top.
            if(viewContent != null && !rootViewR) {
                float distance1 = (float)PanelActivity.getDisplayMetrics().heightPixels;
                if((float)viewContent.top < distance1 / 2.0F) {
                    this.owner.sendEvent("PROFILE_EVENT_SMOOTH_SCROLL", Integer.valueOf(viewContent.height() - this.owner.photoGrid.getRootView().getHeight()));
                } else {
                    this.owner.sendEvent("PROFILE_EVENT_SMOOTH_SCROLL", Integer.valueOf(this.owner.photoGrid.getRootView().getHeight() - viewContent.height()));
                }
            }
        }

        this.owner.photoGrid.updateVisibility();
    }

    @Override
    public void onItemPlayStateChanged(int itemIndex, boolean playing) {
        if(itemIndex > 7) {
            itemIndex = 7;
        }

        ViewWrapper oldRect = this.owner.photoGrid.getItem(itemIndex);
        if(oldRect != null) {
            // The view is VISIBLE while playing is true and INVISIBLE otherwise; a null item is
            // ignored.
            oldRect.getView().setVisibility(playing?View.VISIBLE:View.INVISIBLE);
        }
    }

    @Override
    public Rect getItemRect(int itemIndex) {
        if(itemIndex > 7) {
            itemIndex = 7;
        }

        // A null item leaves this rect empty rather than returning null.
        Rect bounds = new Rect();
        ViewWrapper item = this.owner.photoGrid.getItem(itemIndex);
        if(item != null) {
            View itemView = item.getView();
            itemView.getGlobalVisibleRect(bounds);
            // Extend a clipped rect to the item's full height on the visible side
            if(bounds != null && bounds.height() < itemView.getHeight()) {
                float screenCenter = (float)PanelActivity.getDisplayMetrics().heightPixels;
                // For example, a visible span from 1700 to 1920 for an item 300 tall on a 1920
                // screen is not above 960, so the rect is rebuilt from 1620 to 1920 and keeps the
                // bottom edge.
                if((float)bounds.top < screenCenter / 2.0F) {
                    bounds = new Rect(bounds.left, bounds.top, bounds.right, bounds.top + itemView.getHeight());
                } else {
                    bounds = new Rect(bounds.left, bounds.bottom - itemView.getHeight(), bounds.right, bounds.bottom);
                }
            }
        }

        return bounds;
    }
}
