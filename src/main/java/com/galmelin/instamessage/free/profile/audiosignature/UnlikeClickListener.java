/*
 * Treats a tap on the like button as an unlike. It is ignored for rapid repeats or mid-slide.
 * Otherwise it slides the button out over 300 ms, broadcasts that duration, unlikes the user and
 * logs an analytics event tagged with the profile page's source.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

import android.view.View;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.like.LikeManager;
import com.galmelin.instamessage.free.profile.ProfilePage;
import com.eltevia.util.CommonUtils;

class UnlikeClickListener implements View.OnClickListener {

    final OtherInfoHeader owner;

    UnlikeClickListener(OtherInfoHeader owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (CommonUtils.isRapidCall() || owner.likeAnimation != null) {
            return;
        }
        final int unlikeDuration = 300;
        owner.animateLikeButton(false, unlikeDuration);
        owner.sendEvent("MODULE_EVENT_BEGIN_UNLIKE_ANIMATION", unlikeDuration);
        LikeManager.getInstance().unlike(owner.userInfo.attributes);
        // The page's source tag is renamed for the event: Nearby becomes LBS, Profile becomes
        // MyProfile and Like_List becomes Likelist. Any other tag is used as it is, so Nearby logs
        // "LBS_Profile_Unlike".
        ProfilePage pp = (ProfilePage) owner.getFromStore("PROFILE_CALLABLE_PROFILEPANEL", null);
        String tag = pp.getTag2();
        if (tag.equals("Nearby")) {
            tag = "LBS";
        } else if (tag.equals("Profile")) {
            tag = "MyProfile";
        } else if (tag.equals("Like_List")) {
            tag = "Likelist";
        }
        FlurryReporter.endEvent(tag + "_Profile_Unlike");
    }
}
