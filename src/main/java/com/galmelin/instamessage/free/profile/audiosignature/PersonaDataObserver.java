package com.galmelin.instamessage.free.profile.audiosignature;

import android.text.TextUtils;

import com.galmelin.instamessage.free.data.sync.model.UserProfile;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Refreshes the header when the changed list holds this header's user. data must be an ArrayList
 * of data.sync.model.UserProfile.
 */
class PersonaDataObserver implements Observer {

    final OtherInfoHeader owner;

    PersonaDataObserver(OtherInfoHeader owner) {
        this.owner = owner;
    }

    @Override
    public void update(Observable observable, Object data) {
        @SuppressWarnings("unchecked")
        ArrayList<UserProfile> oldProfiles = (ArrayList<UserProfile>) data;
        for (UserProfile up : oldProfiles) {
            if (TextUtils.equals(owner.userInfo.attributes.uid, up.uid)) {
                owner.refreshInfo();
                // One refresh is enough even if the uid appears more than once.
                break;
            }
        }
    }
}
