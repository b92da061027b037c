/*
 * Callback for explore fetches: either the scored, sorted list of users or a failure.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.UserProfile;

import java.util.ArrayList;

public interface ExploreFetchListener {

    public void onSuccess(ArrayList<UserProfile> users);

    public void onFailure();
    
}
