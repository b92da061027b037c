/*
 * Tapping the profile photo only ends the Profile_Photo_Clicked analytics event.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.view.View;

import com.galmelin.instamessage.free.account.FlurryReporter;

class ProfilePhotoClickListener implements View.OnClickListener {

    final ProfileHeader owner;

    ProfilePhotoClickListener(ProfileHeader owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        FlurryReporter.endEvent("Profile_Photo_Clicked");
    }
}
