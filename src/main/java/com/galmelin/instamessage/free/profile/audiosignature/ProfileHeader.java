/*
 * Top panel of a profile page. It hosts the cover, the info row and the audio signature panel as
 * sub-panels, and lays out the photo, name rows and icons around them. isPremium holds the
 * layout's premium state: it starts from the profile and is updated by ProfileHeaderQueryObserver,
 * while the photo size in layoutPhoto reads userInfo directly. Transitions arrive as events,
 * handled by observers registered in onCreate that use this header's package-visible views; the
 * animations report back through PROFILE_EVENT_ANIMATION_DID_FINISH.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.galmelin.instamessage.free.media.AppUtils;
import com.eltevia.navigation.Panel;
import com.eltevia.navigation.PanelActivity;
import com.eltevia.view.HSIMImageView;

public class ProfileHeader extends Panel {

    final ProfileType profileType;
    final HSIMImageView photoView;
    private ProfileCoverHeader coverHeader;
    private OtherInfoHeader infoHeader;
    TextView fullNameText;
    TextView fullNameTextPa;
    AudioSignaturePanel actionHeader;
    ImageView premiumIcon, normalIcon;
    View fullNameLayout;
    final UserProfile userInfo;
    /**
     * Drives layout decisions and can differ from userInfo.isPremium() until a query result
     * updates it.
     */
    boolean isPremium;

    /**
     * photoView is final, so it is bound in the constructor; failed image loads show the
     * anonymous-user drawable.
     */
    public ProfileHeader(UserProfile userInfo, ProfileType profileType, ViewGroup parentLayout) {
        super(parentLayout, R.layout.profile_header);
        this.userInfo = userInfo;
        this.profileType = profileType;
        this.isPremium = userInfo.isPremium();
        photoView = (HSIMImageView) getRootView().findViewById(R.id.iv_profile_picture);
        photoView.setFailedImageResId(R.drawable.anoymoususer);
        photoView.setOnClickListener(new ProfilePhotoClickListener(this));
    }

    /**
     * A premium cover sits at the top, and a normal cover is pushed down by the height of
     * findHolder(). It needs coverHeader, so it is only valid after onCreate.
     */
    final void alignCover() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverHeader.getRootView().getLayoutParams();

        if (isPremium) {
            layoutParams.topMargin = 0;
        } else {
            layoutParams.topMargin = findHolder().getHeight();
        }
        coverHeader.getRootView().setLayoutParams(layoutParams);
    }

    /**
     * Size follows userInfo (90 dp premium, 75 dp normal), but placement follows isPremium. A
     * premium photo is centred on getPhotoCenter with 1.2 times 5 dp of padding, for example 18 px
     * when 5 dp is 15 px. A normal photo sits 15 dp from the left with 5 dp of padding.
     */
    final void layoutPhoto() {
        int photoSize = PanelActivity.dpToPx(userInfo.isPremium() ? 90 : 75);
        int paddingInPixel;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) photoView.getLayoutParams();
        layoutParams.height = photoSize;
        layoutParams.width = photoSize;

        if (isPremium) {
            layoutParams.topMargin = getPhotoCenter().y - photoSize / 2;
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paddingInPixel = (int) (PanelActivity.dpToPx(5.0F) * 1.2f);
        } else {
            layoutParams.leftMargin = PanelActivity.dpToPx(15.0F);
            // The top edge sits 85 dp above coverHeight minus headerOffset, so a 75 dp photo ends
            // 10 dp above that line.
            layoutParams.topMargin = getCoverHeight() - getHeaderOffset() - PanelActivity.dpToPx(85.0F);
            // Passing 0 removes the horizontal centring rule that the premium branch adds.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            paddingInPixel = PanelActivity.dpToPx(5.0F);

        }
        photoView.setLayoutParams(layoutParams);
        photoView.setPadding(paddingInPixel, paddingInPixel, paddingInPixel, paddingInPixel);
    }

    /**
     * x is half the display width. y is the middle of the cover height left after 155 dp, plus 45
     * px. For a 900 px cover with 155 dp = 465 px, y = 217 + 45 = 262.
     */
    final Point getPhotoCenter() {
        Point center = new Point();
        center.x = PanelActivity.getDisplayMetrics().widthPixels / 2;
        center.y = (coverHeader.getCoverHeight() - PanelActivity.dpToPx(155.0F)) / 2 + 45;
        return center;
    }

    public int getCoverHeight() {
        return coverHeader.getCoverHeight();
    }

    /**
     * The sub-panels must be created first, because getCoverHeight, layoutPhoto and alignCover all
     * dereference coverHeader.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        coverHeader = new ProfileCoverHeader(userInfo, profileType, (ViewGroup) getRootView().findViewById(R.id.header_cover_layout));
        addSubPanel(coverHeader);
        infoHeader = new OtherInfoHeader(userInfo, profileType, (ViewGroup) getRootView().findViewById(R.id.header_basic_info_layout));
        addSubPanel(infoHeader);

        premiumIcon = (ImageView) getRootView().findViewById(R.id.iv_pa_premium);
        normalIcon = (ImageView) getRootView().findViewById(R.id.iv_pa_normal);
        fullNameText = (TextView) getRootView().findViewById(R.id.tv_fullname);
        fullNameTextPa = (TextView) getRootView().findViewById(R.id.tv_fullname_pa);
        fullNameLayout = getRootView().findViewById(R.id.layout_fullname_pa);
        photoView.loadImageByKey(userInfo.attributes.profilePicture, false, 0, null);

        if (profileType == ProfileType.OTHER) {
            premiumIcon.setOnClickListener(new PremiumIconClickListener(this));
        }

        actionHeader = new AudioSignaturePanel(getContext(), userInfo, profileType, getCoverHeight());
        addSubPanel(actionHeader);

        // Places the audio panel centred below the premium name row.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);lp.addRule(RelativeLayout.BELOW, R.id.layout_fullname_pa);
        actionHeader.getRootView().setLayoutParams(lp);

        observe("PROFILE_EVENT_USERQUERY_FINISHED", new ProfileHeaderQueryObserver(this));
        observe("PROFILE_EVENT_WILL_CHANGE_TO_PREMIUM", new PremiumTransitionObserver(this));
        observe("PROFILE_EVENT_WILL_CHANGE_TO_NORMAL", new NormalTransitionObserver(this));
        observe("PROFILE_EVENT_ANIMATION_DID_FINISH", new BadgeAnimationObserver(this));

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getRootView().getLayoutParams();
        layoutParams.height = getCoverHeight();
        getRootView().setLayoutParams(layoutParams);
        layoutPhoto();
        alignCover();

        // Premium: the name row and icon are shown, and the audio panel is hidden for OTHER
        // profiles and for ME_OTHER profiles without audio. Normal: the name row and audio panel
        // are both gone.
        if (isPremium) {
            fullNameLayout.setVisibility(View.VISIBLE);
            fullNameTextPa.setText(AppUtils.firstNonEmpty(userInfo.attributes.firstName, userInfo.attributes.username));
            premiumIcon.setVisibility(View.VISIBLE);

            if(profileType == ProfileType.OTHER || (profileType == ProfileType.ME_OTHER && userInfo.audioLength <= 0))
                actionHeader.setGone();

        } else {
            fullNameLayout.setVisibility(View.GONE);
            actionHeader.setGone();
        }
    }

    /**
     * 0 for premium profiles; otherwise the header offset.
     */
    public int getInfoTopOffset() {
        return userInfo.isPremium() ? 0 : getHeaderOffset();
    }

    public int getHeaderOffset() {
        return getCoverHeight() - coverHeader.getNormalCoverHeight() - findHolder().getHeight();
    }

    /**
     * actionHeader is null if onCreate never ran, so the check prevents a null dereference.
     */
    @Override
    public void onDestroy() {
        if (actionHeader != null)
            actionHeader.onDestroy();
        super.onDestroy();
    }

    /**
     * Releases the photo's bitmap before the base teardown.
     */
    @Override
    protected void destroy() {
        photoView.clearBitmap();
        super.destroy();
    }
}
