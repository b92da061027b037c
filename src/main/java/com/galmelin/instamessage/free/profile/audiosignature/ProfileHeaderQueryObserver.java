/*
 * Updates the header when the user query returns, with the fetched profile in data. It may adopt
 * the premium flag and toggles the plain name row. For the root profile, it also shows the normal
 * icon for three days after premium expires. It then refreshes both names, the photo and the cover
 * position.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.view.View;

import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.profile.ProfileType;
import com.galmelin.instamessage.free.media.AppUtils;
import com.eltevia.navigation.PanelActivity;

import java.util.Observable;
import java.util.Observer;

class ProfileHeaderQueryObserver implements Observer {

    final ProfileHeader owner;

    ProfileHeaderQueryObserver(ProfileHeader owner) {
        this.owner = owner;
    }

    @Override
    public void update(Observable observable, Object data) {
        // isPremium only changes for the root profile or when the returned profile is premium, and
        // even then it copies userInfo.isPremium(), not data's flag.
        if (owner.profileType == ProfileType.ME_ROOT || ((UserProfile) data).isPremium())
            owner.isPremium = owner.userInfo.isPremium();

        if (!owner.isPremium) {
            owner.fullNameText.setVisibility(View.VISIBLE);
        } else {
            owner.fullNameText.setVisibility(View.GONE);
        }

        if (owner.profileType == ProfileType.ME_ROOT) {
            // For a non-premium root profile whose premium ended less than three days before the
            // server time, the normal icon shows and the name's max width becomes the screen width
            // minus 134 dp. For example, one day after expiry it shows; four days after, it hides.
            long current = AccountManager.getServerTime();
            // 259200000 ms is three days
            if (!owner.isPremium && current > ((UserProfile) data).paExpires && current - ((UserProfile) data).paExpires < 259200000L) {
                owner.fullNameText.setMaxWidth(PanelActivity.getDisplayMetrics().widthPixels - PanelActivity.dpToPx(134.0F));
                owner.normalIcon.setVisibility(View.VISIBLE);
            } else {
                owner.normalIcon.setVisibility(View.GONE);
            }
        }

        owner.fullNameText.setText(AppUtils.firstNonEmpty(owner.userInfo.attributes.firstName, owner.userInfo.attributes.username));
        owner.fullNameTextPa.setText(AppUtils.firstNonEmpty(owner.userInfo.attributes.firstName, owner.userInfo.attributes.username));
        owner.photoView.loadImageByKey(owner.userInfo.attributes.profilePicture, false, 0, null);
        // Re-run because isPremium may have changed above.
        owner.alignCover();
    }
}
