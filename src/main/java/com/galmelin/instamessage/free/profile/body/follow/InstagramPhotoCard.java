/*
 * Grid cell that reads its tag as a UserProfile and loads that user's profile picture; a null tag
 * loads nothing.
 */
package com.galmelin.instamessage.free.profile.body.follow;

import com.galmelin.instamessage.free.account.UserProfile;
import com.eltevia.navigation.Panel;

public class InstagramPhotoCard extends InstagramCardItem {

    public InstagramPhotoCard(Panel parent) {
        super(parent);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        if (tag != null) {
            loadImage(((UserProfile)tag).attributes.profilePicture);
        }
    }
}
