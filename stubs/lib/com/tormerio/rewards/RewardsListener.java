// Stand-in for the rewards SDK's result callback (com.tormerio.rewards, not in the tree and not
// served): one call when the rewards wall closes or cannot open.
package com.tormerio.rewards;

public interface RewardsListener {
    void onResult(RewardsResult result, RewardsInfo info);
}
