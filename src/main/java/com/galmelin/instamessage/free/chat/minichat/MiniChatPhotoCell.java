/*
 * Shows one photo thumbnail in the mini chat's horizontal photo strip as a square sized by the
 * host view's photoListHeight. It adds a new-media badge and a selected or unselected mark, and
 * the mark is driven by the host's selectedPhotoIndex.
 */
package com.galmelin.instamessage.free.chat.minichat;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.photoview.InstagramMedia;
import com.eltevia.navigation.Panel;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

public class MiniChatPhotoCell extends ViewWrapper {
    private final ImageView selectMark;
    private final ImageView newMediaMark;
    private final HSIMImageView photoImage;

    public MiniChatPhotoCell(Panel panel) {
        super(panel, R.layout.minichat_photocell);
        this.selectMark = (ImageView)this.getView().findViewById(R.id.iv_select);
        this.newMediaMark = (ImageView)this.getView().findViewById(R.id.newIMGMediaMark);
        this.photoImage = (HSIMImageView)this.getView().findViewById(R.id.iv_photo);
        this.photoImage.setFailedImageResId(R.drawable.minichat_photo_frame);
        // Read once when the cell is built. Cells are created only after MiniChatView.onCreate has
        // applied any tall-screen growth, so the square already has the final strip height.
        this.photoImage.setLayoutParams(new RelativeLayout.LayoutParams(((MiniChatView)panel).photoListHeight, ((MiniChatView)panel).photoListHeight));
    }

    @Override
    public void release() {
        // Frees the thumbnail bitmap before the base class releases the view.
        this.photoImage.clearBitmap();
        super.release();
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        InstagramMedia media = (InstagramMedia)tag;
        this.photoImage.loadImageByKey(media.thumbnailUrl, false, R.drawable.minichat_photo_frame, null);

        // The badge is reset on every setTag, so a second tag on the same cell cannot keep a badge
        // left over from the earlier one.
        this.newMediaMark.setVisibility(View.GONE);
        // The badge shows only for positions below a remotely configured count and only for SHOW
        // media. For example, a count of 3 can badge positions 0, 1 and 2.
        if(this.positionY < RemoteConfigReader.getNearbyRedPointPicCount() && media.status == DisplayState.SHOW){
            this.newMediaMark.setVisibility(View.VISIBLE);
        }

        // selectedPhotoIndex is -1 until a photo is tapped, so at first every cell shows the
        // unselected mark. A tap makes the host call notifyChanged, which redraws every cell.
        if (this.positionY == ((MiniChatView)this.host).selectedPhotoIndex) {
            this.selectMark.setBackgroundResource(R.drawable.minichat_photo_mark_selected);
        } else {
            this.selectMark.setBackgroundResource(R.drawable.minichat_photo_mark_unselected);
        }
    }
}
