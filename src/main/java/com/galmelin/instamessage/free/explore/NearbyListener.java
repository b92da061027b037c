/*
 * Callback for a nearby-users load: either the parsed list or a failure.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.UserProfile;

import java.util.ArrayList;

public interface NearbyListener {
    public void onSuccess(ArrayList<UserProfile> users);

    public void onFailure();
}
