/*
 * Pairs a user profile with a sent flag that starts false.
 */
package com.galmelin.instamessage.free.invite;

import com.galmelin.instamessage.free.account.UserProfile;

public class InvitationState {
    public UserProfile profile;
    public boolean sent = false;
}
