/*
 * Base grid cell for profile cards: it loads an image by URL into its HSIMImageView with a
 * translucent placeholder and, once the load succeeds or fails, shows the see-more label if it
 * sits at position 7. Setting a tag hides that label first, and taps are forwarded to the
 * enclosing InstagramCardPanel's onGridItemClick.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.eltevia.bitmap.LoadCallback;
import com.eltevia.navigation.Panel;
import com.eltevia.util.CommonUtils;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

public abstract class InstagramCardItem extends ViewWrapper {
    private final HSIMImageView photoView;
    private final TextView seeMoreText;
    public InstagramCardItem(final Panel parent) {
        super(parent, R.layout.profile_instagram_card_item);

        seeMoreText = (TextView)getView().findViewById(R.id.seeMore);
        photoView = (HSIMImageView)getView().findViewById(R.id.imageview);
        photoView.setFailedImageResId(R.drawable.picture_background_translucent);

        getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped while CommonUtils reports a rapid repeat or the cell has no
                // tag; the parent's parent panel must be an InstagramCardPanel or the cast throws.
                if (!CommonUtils.isRapidCall() && getTag() != null) {
                    ((InstagramCardPanel)parent.getParentPanel()).onGridItemClick(InstagramCardItem.this);
                }
            }
        });
    }

    @Override
    public void release() {
        // The bitmap is cleared before the base release.
        photoView.clearBitmap();
        super.release();
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // Hidden on every tag change so a label left from an earlier tag stays hidden until the
        // new image settles.
        seeMoreText.setVisibility(View.GONE);
    }

    protected void loadImage(String photoUrl) {
        photoView.loadImageByKey(photoUrl, false, R.drawable.picture_background_translucent, new LoadCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                onLoadSuccess();
            }

            @Override
            public void onFailure(Throwable e) {
                onLoadFailed();
            }
        });
    }

    protected void onLoadSuccess()
    {
        showSeeMore();
    }

    protected void onLoadFailed() {
        showSeeMore();
    }

    // The cell at position 7 doubles as the "see more" tile
    protected boolean showSeeMore() {
        // Returns whether this is the see-more cell so subclasses can skip their own overlays on
        // it.
        boolean isSeeMore = false;
        if (positionY == 7) {
            seeMoreText.setVisibility(View.VISIBLE);
            isSeeMore = true;
        }
        return isSeeMore;
    }

}
