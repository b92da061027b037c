/*
 * Callback that receives the invite users InviteLoader collected once a load ends.
 */
package com.galmelin.instamessage.free.friends;

import java.util.ArrayList;

public interface InviteLoadListener {
	public void onUsersLoaded(ArrayList users);
}
