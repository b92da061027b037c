/*
 * Applies profile updates sent with PERSONA_INFO_CHANGED to matching entries already in an explore
 * grid. data is cast to a list of UserProfile. For each update, it walks every group and every
 * slot of the adapter and copies attributes and display state into each entry with the same uid.
 * It redraws once at the end, and only if something matched.
 */
package com.galmelin.instamessage.free.explore;

import android.text.TextUtils;

import com.galmelin.instamessage.free.account.UserProfile;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

class PersonaInfoObserver implements Observer {

    final ExploreListPage owner;

    PersonaInfoObserver(ExploreListPage owner) {
        this.owner = owner;
    }

    @Override
    public void update(Observable observable, Object data) {
        boolean listRefreshed = false;
        for (UserProfile userProperty : (List<UserProfile>) data) {
            for (int groupIndex = 0; groupIndex < owner.adapter.getHeaderCount(); ++groupIndex) {
                for (int indexInGroup = 0; indexInGroup < owner.adapter.getGroupSize(groupIndex); ++indexInGroup) {
                    UserProfile currentProfile = (UserProfile) owner.adapter.getItem(groupIndex, indexInGroup);
                    // TextUtils.equals treats two null uids as equal, so entries without a uid
                    // also match an update without one.
                    if (currentProfile != null && TextUtils.equals(currentProfile.attributes.uid, userProperty.attributes.uid)) {
                        currentProfile.attributes = userProperty.attributes;
                        currentProfile.displayState = userProperty.displayState;
                        currentProfile.attributes.profilePicture = userProperty.attributes.profilePicture;
                        listRefreshed = true;
                    }
                }
            }
        }
        if (listRefreshed) {
            owner.adapter.notifyChanged();
        }
    }
}
