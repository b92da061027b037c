// Stand-in for the maker's rewards SDK entry point (com.tormerio.rewards, not in the tree and not
// served). Only what the app calls: the user id the rewards are credited to, and show(), which
// would open the rewards wall. No rewards service exists here, so show() answers at once with an
// unavailable result and no reward info.
package com.tormerio.rewards;

import android.app.Activity;

public class RewardsManager {

    private static RewardsManager instance;
    private String userId;

    public static synchronized RewardsManager getInstance() {
        if (instance == null) {
            instance = new RewardsManager();
        }
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void show(Activity activity, RewardsListener listener) {
        if (listener != null) {
            listener.onResult(RewardsResult.UNAVAILABLE, null);
        }
    }
}
