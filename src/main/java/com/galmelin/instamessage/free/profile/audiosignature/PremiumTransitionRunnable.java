/*
 * Final stage of the premium transition. It shows the audio panel for the root profile or a
 * profile with audio, shows the premium name row, hides the premium icon and reports MOVE_PHOTO as
 * finished.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.view.View;

import com.galmelin.instamessage.free.profile.AnimationStep;
import com.galmelin.instamessage.free.profile.ProfileType;

class PremiumTransitionRunnable implements Runnable {

    final PremiumTransitionCallback owner;

    PremiumTransitionRunnable(PremiumTransitionCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.owner.owner.profileType == ProfileType.ME_ROOT || owner.owner.owner.userInfo.audioLength > 0)
            owner.owner.owner.actionHeader.setVisible();
        owner.owner.owner.fullNameLayout.setVisibility(View.VISIBLE);
        owner.owner.owner.premiumIcon.setVisibility(View.INVISIBLE);
        owner.owner.owner.sendEvent("PROFILE_EVENT_ANIMATION_DID_FINISH", AnimationStep.MOVE_PHOTO);
    }
}
