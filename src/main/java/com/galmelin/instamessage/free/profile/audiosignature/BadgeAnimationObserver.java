/*
 * Reacts to finished animation steps on the profile header. After MOVE_BODY it schedules the badge
 * animation 150 ms later. After LAST it shows the audio signature panel where allowed and reloads
 * the profile photo.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import com.galmelin.instamessage.free.profile.AnimationStep;
import com.galmelin.instamessage.free.profile.ProfileType;

import java.util.Observable;
import java.util.Observer;

class BadgeAnimationObserver implements Observer {

    final ProfileHeader owner;

    BadgeAnimationObserver(ProfileHeader owner) {
        this.owner = owner;
    }

    @Override
    public void update(Observable observable, Object data) {
        AnimationStep animStep = (AnimationStep) data;
        if (animStep == AnimationStep.MOVE_BODY) {
            owner.postDelayed(new BadgeAnimationRunnable(this), 150);
        } else if (animStep == AnimationStep.LAST) {
            // The panel shows only on a premium layout, and only for the viewer's root profile or
            // a profile with a positive audioLength.
            if (owner.isPremium && (owner.profileType == ProfileType.ME_ROOT || owner.userInfo.audioLength > 0)) {
                owner.actionHeader.setVisible();
            }
            owner.photoView.loadImageByKey(owner.userInfo.attributes.profilePicture, false, 0, null);
        }
    }
}
