/*
 * Grid cell for a media item: the tag is an InstagramMedia whose thumbnail is loaded, and once the
 * image arrives the cell shows a mark and a video icon unless it is the see-more cell.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import android.view.View;
import android.widget.ImageView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.DisplayState;
import com.galmelin.instamessage.free.account.RemoteConfigReader;
import com.galmelin.instamessage.free.photoview.InstagramMedia;
import com.eltevia.navigation.Panel;

public class InstagramVideoCard extends InstagramCardItem {
    private final ImageView mediaMarkView;
    private ImageView videoControlView;

    public InstagramVideoCard(Panel parent) {
        super(parent);
        mediaMarkView = (ImageView) getView().findViewById(R.id.newIMGMediaMark);
        videoControlView = (ImageView) getView().findViewById(R.id.iv_video_control);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        if (tag != null) {
            InstagramMedia media = (InstagramMedia)tag;
            // Both overlays are hidden before loading so marks from the previous media do not
            // linger; a failed load leaves them hidden.
            mediaMarkView.setVisibility(View.GONE);
            videoControlView.setVisibility(View.GONE);
            loadImage(media.thumbnailUrl);
        }
    }

    @Override
    protected void onLoadSuccess()
    {
        super.onLoadSuccess();
        InstagramMedia media = (InstagramMedia)getTag();
        if (!showSeeMore()) {
            // The mark shows only for early cells whose media status is SHOW: if the configured
            // count is 3, positions 0 to 2 qualify.
            if (positionY < RemoteConfigReader.getNearbyRedPointPicCount() && media.status == DisplayState.SHOW) {
                mediaMarkView.setVisibility(View.VISIBLE);
            }
            if (media.hasVideo()) {
                videoControlView.setVisibility(View.VISIBLE);
            } else {
                videoControlView.setVisibility(View.GONE);
            }
        } else {
            mediaMarkView.setVisibility(View.GONE);
            videoControlView.setVisibility(View.GONE);
        }
    }
}
