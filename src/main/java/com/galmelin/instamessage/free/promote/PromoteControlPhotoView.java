/*
 * Shows one Instagram media thumbnail as an item of the promotion photo strip, with a frame
 * marking whether its position matches the index selected in the host page's control view. Each
 * refresh is driven by the tag the list sets: the tag must be an InstagramMedia, and the host must
 * be a PromoteMePage.
 */
package com.galmelin.instamessage.free.promote;

import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.photoview.InstagramMedia;
import com.eltevia.navigation.Panel;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

public class PromoteControlPhotoView extends ViewWrapper
{
    private final HSIMImageView photoView;
    private final ImageView frameView;
    
    public PromoteControlPhotoView(final Panel panel) {
        super(panel, R.layout.promote_control_view_item);
        this.photoView = (HSIMImageView)this.getView().findViewById(R.id.iv_photo);
        this.photoView.setFailedImageResId(R.drawable.picture_background);
        this.frameView = (ImageView)this.getView().findViewById(R.id.iv_frame_normal);
    }
    
    @Override
    public void release() {
        this.photoView.clearBitmap();
        super.release();
    }
    
    @Override
    public void setTag(final Object tag) {
        super.setTag(tag);
        final InstagramMedia instagramMedia = (InstagramMedia)tag;
        // Highlight the frame of the currently selected photo
        if (((PromoteMePage)this.host).controlView.selectedIndex == this.positionY) {
            this.frameView.setImageResource(R.drawable.promote_photo_select_frame);
        }
        else {
            this.frameView.setImageResource(R.drawable.promote_photo_normal_frame);
        }
        // A failed load falls back to the picture_background drawable, which the constructor also
        // sets as the failure image.
        this.photoView.loadImageByKey(instagramMedia.thumbnailUrl, false, R.drawable.picture_background, null);
    }
}
