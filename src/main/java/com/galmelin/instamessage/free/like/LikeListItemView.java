/*
 * Fills one row of the like or liker list from a UserProfile. The constructor inflates
 * like_list_item and looks up its child views once. setTag then fills them each time a row is
 * bound. The likeMode flag, set by the owning page right after creation, picks which of the
 * profile's two contribution records drives the time text and the Like+ badge, and whether the
 * Like+ button appears. Relative times are measured against AccountManager server time.
 */
package com.galmelin.instamessage.free.like;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.media.AppUtils;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.view.HSIMImageView;
import com.eltevia.view.ViewWrapper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class LikeListItemView extends ViewWrapper {
    private HSIMImageView picView;
    private TextView nameView;
    private TextView signView;
    private TextView timeView;
    private ImageView smallLikeIcon;
    private ImageView mediumLikeIcon;
    private TextView likePlusCount;
    private View likePlusButton;
    private ImageView premiumIcon;

    /**
     * True selects contributeItem, the small icon and the Like+ button. False selects
     * timedContributeItem, the medium icon and the rounded Like+ count.
     */
    boolean likeMode;
    View.OnClickListener likePlusListener;

    public LikeListItemView(final Panel panel) {
        super(panel, R.layout.like_list_item);
        this.picView = (HSIMImageView)this.getView().findViewById(R.id.iv_likelist_pic);
        // Image shown when the row's picture cannot be loaded.
        this.picView.setFailedImageResId(R.drawable.anoymoususer);
        this.nameView = (TextView)this.getView().findViewById(R.id.tv_likelist_name);
        this.signView = (TextView)this.getView().findViewById(R.id.tv_likelist_sign);
        this.timeView = (TextView)this.getView().findViewById(R.id.tv_likelist_time);

        smallLikeIcon = (ImageView) getView().findViewById(R.id.iv_likeplus_small);
        mediumLikeIcon = (ImageView) getView().findViewById(R.id.iv_likeplus_medium);
        likePlusCount = (TextView) getView().findViewById(R.id.tv_likeplus_count);
        likePlusButton = getView().findViewById(R.id.layout_likeplus_button);

        premiumIcon = (ImageView)getView().findViewById(R.id.pa_premium);
    }

    /**
     * Turns a millisecond timestamp into a label using whole seconds elapsed since server time,
     * with each integer division truncating. Zero or negative timestamps give an empty string.
     * Anything under 2 minutes old, including a timestamp ahead of server time, gives the just-now
     * text. Example: 90 minutes gives interval 5400, and 5400/60 = 90 is not under 2. 5400/3600 =
     * 1 is not under 1 but is under 2, so the one-hour text is used with 1. In the same way, 47
     * hours gives 169200/86400 = 1 and the one-day text.
     */
    private String formatLikeTime(final long ts) {
        String result;
        if (ts <= 0L) {
            result = "";
        } else {
            final Date date = new Date(ts);
            final long interval = (AccountManager.getServerTime() - ts) / 1000L;
            if (interval / 60L < 2L) {
                result = getContext().getString(R.string.setting_liked_just_now);
            } else if (interval / 60L / 60L < 1L) {
                result = String.format(getContext().getString(R.string.setting_liked_minutes_ago), AppUtils.formatNumber(interval / 60L));
            } else if (interval / 60L / 60L < 2L) {
                result = String.format(getContext().getString(R.string.setting_liked_one_hour_ago), AppUtils.formatNumber(interval / 60L / 60L));
            } else if (interval / 60L / 60L / 24L < 1L) {
                result = String.format(getContext().getString(R.string.setting_liked_hours_ago), AppUtils.formatNumber(interval / 60L / 60L));
            } else if (interval / 60L / 60L / 24L < 2L) {
                result = String.format(getContext().getString(R.string.setting_liked_one_day_ago), AppUtils.formatNumber(interval / 60L / 60L / 24L));
            } else if (interval / 60L / 60L / 24L < 3L) {
                result = String.format(getContext().getString(R.string.setting_liked_days_ago), AppUtils.formatNumber(interval / 60L / 60L / 24L));
            } else if (interval / 60L / 60L / 24L < 7L) {
                // Ages of three to six whole days show the weekday name in the default locale.
                result = String.format(Locale.getDefault(), "%tA", date);
            } else {
                // Style 3 is DateFormat.SHORT, so a week or more shows a short date.
                result = DateFormat.getDateInstance(3, Locale.getDefault()).format(ts);
            }
        }
        return result;
    }

    @Override
    public void release() {
        this.picView.clearBitmap();
        super.release();
    }

    @Override
    public void setTag(final Object tag_) {
        super.setTag(tag_);
        // likeMode and likePlusListener are set by the adapter after the constructor, so the
        // Like+ button is set up here on bind.
        if (likeMode) {
            likePlusButton.setVisibility(View.VISIBLE);
            likePlusButton.setOnClickListener(likePlusListener);
        }
        // The tag must be a UserProfile, or the cast throws. The contribution record used by the
        // current mode must be non-null, or the field reads below throw.
        final UserProfile persInfo = (UserProfile)tag_;
        this.picView.loadImageByKey(persInfo.attributes.profilePicture, false, R.drawable.anoymoususer, null);
        this.nameView.setText(persInfo.attributes.username);
        this.signView.setText(persInfo.attributes.sign);

        long timeStamp;
        if (likeMode) {
            timeStamp = persInfo.attributes.contributeItem.updateTime;
        } else {
            timeStamp = persInfo.attributes.timedContributeItem.updateTime;
        }
        this.timeView.setText(formatLikeTime(timeStamp));

        if (likeMode) {
            // A contribution of 1 or less hides the small icon.
            if (persInfo.attributes.contributeItem.contribute > 1) {
                smallLikeIcon.setVisibility(View.VISIBLE);
            } else {
                smallLikeIcon.setVisibility(View.GONE);
            }
        } else {
            if (persInfo.attributes.timedContributeItem.contribute > 1) {
                mediumLikeIcon.setVisibility(View.VISIBLE);
                likePlusCount.setVisibility(View.VISIBLE);
                String likeText = getContext().getResources().getString(R.string.likerlist_likeplus_count);
                // The %1 placeholder is replaced by hand rather than through String.format.
                // Integer division rounds the count down to a multiple of ten, so 37 shows as 30
                // and 5 as 0.
                likeText = likeText.replace("%1", AppUtils.formatCount(persInfo.attributes.timedContributeItem.contribute / 10 * 10));
                likePlusCount.setText(likeText);
            } else {
                mediumLikeIcon.setVisibility(View.GONE);
                likePlusCount.setVisibility(View.GONE);
            }
        }

        // The name's maximum width is the screen width less fixed dp amounts: 87 dp always,
        // another 22 dp when the premium icon is visible, and a final 90 dp. Premium rows
        // therefore leave the name 22 dp narrower.
        int maxWidth = PanelActivity.getDisplayMetrics().widthPixels - PanelActivity.dpToPx(87.0F);
        if (persInfo.isPremium()) {
            premiumIcon.setVisibility(View.VISIBLE);
            maxWidth -= PanelActivity.dpToPx(22.0F);
        } else {
            premiumIcon.setVisibility(View.GONE);
        }
        maxWidth -= PanelActivity.dpToPx(90.0F);
        nameView.setMaxWidth(maxWidth);
    }
}
