/*
 * Wraps one grid cell that shows a user's profile picture with a new-media mark and a premium
 * badge, and leaves click and load-failure handling to subclasses through empty hooks. setTag
 * drives the cell: it hides both badges, then either shows the placeholder or starts an image load
 * whose success reveals the badges for the profile.
 */
package com.galmelin.instamessage.free.explore;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.UserProfile;
import com.eltevia.bitmap.LoadCallback;
import com.eltevia.navigation.Panel;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

public class ExploreItemView extends ViewWrapper {

    private final HSIMImageView imageView;
    private final ImageView newMediaMark;
    private final ImageView paBadge;

    public ExploreItemView(Panel host) {
        super(host, R.layout.explore_item);
        newMediaMark = (ImageView) getView().findViewById(R.id.newIMGMediaMark);
        paBadge = (ImageView) getView().findViewById(R.id.pa_badge);
        imageView = (HSIMImageView) getView().findViewById(R.id.imageview);
        imageView.setFailedImageResId(R.drawable.picture_background);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that isRapidCall flags are ignored, so only unflagged taps reach
                // onImageClick.
                if (!CommonUtils.isRapidCall()) {
                    onImageClick();
                }
            }
        });
    }

    @Override
    public void release() {
        // The bitmap is cleared before the wrapper itself is released.
        imageView.clearBitmap();
        super.release();
    }

    protected void setImage(int resId){
        imageView.setImageResource(resId);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // The tag must be a UserProfile or null; any other type fails this cast.
        UserProfile userProfile = (UserProfile) tag;
        // Badges are hidden first so a reused cell doesn't keep the previous profile's badges
        // while the new picture loads.
        hideBadges();
        if (userProfile == null) {
            imageView.setImageResource(R.drawable.picture_background);
        }else{
            imageView.loadImageByKey(userProfile.attributes.profilePicture, false, R.drawable.picture_background, new LoadCallback() {
                @Override
                public void onSuccess(Bitmap result) {
                    updateBadges();
                }

                @Override
                public void onFailure(Throwable e) {
                    onImageFailed();
                }
            });
        }

    }

    protected void onImageClick() {

    }

    protected void onImageFailed() {
    }

    protected void hideBadges(){
        newMediaMark.setVisibility(View.GONE);
        paBadge.setVisibility(View.GONE);
    }

    protected void updateBadges() {
        // Reads the tag at callback time, so a load that finishes after the cell was re-tagged
        // shows badges for the current profile; a null tag changes nothing.
        UserProfile userProfile = (UserProfile) getTag();
        if (userProfile == null) return;
        if (userProfile.displayState == DisplayState.SHOW) {
            newMediaMark.setVisibility(View.VISIBLE);
        } else {
            newMediaMark.setVisibility(View.GONE);
        }
        if (userProfile.isPremium()) {
            paBadge.setVisibility(View.VISIBLE);
        } else {
            paBadge.setVisibility(View.GONE);
        }

    }

}
