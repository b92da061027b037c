/*
 * Comparator that orders UserProfiles by rawDistance, highest first; FetchCallback uses it to rank
 * explore results by score.
 */
package com.galmelin.instamessage.free.explore;

import com.galmelin.instamessage.free.account.UserProfile;

import java.util.Comparator;

class ScoreDescComparator implements Comparator {
	
	/**
	 * Equal scores compare as 0, so Collections.sort, which is stable, keeps their order as
	 * received.
	 */
	public int compareByScore(UserProfile lhs, UserProfile rhs) {
		if (lhs.rawDistance > rhs.rawDistance)
			return -1;
		else if (lhs.rawDistance < rhs.rawDistance)
			return 1;
		else
			return 0;
	}


	@Override
	public int compare(Object lhs, Object rhs) {
		return compareByScore((UserProfile)lhs, (UserProfile)rhs);
	}

}
